/*
 * Holds a response to a request, with the same line format plus a pending flag kept in the
 * builder. The flag is true for every new builder and is not serialized, so a parsed response
 * always starts pending.
 */
package unlimited.core.util.comm;

public class MetaDataCommandResponse extends Message<MetaDataCommandResponse.MetaDataCommandResponseBuilder> {
    protected MetaDataCommandResponse(MetaDataCommandResponseBuilder messageBuilder) {
        super(messageBuilder);
    }

    public void setPending(boolean pending) {
        this.getBuilder().pending = pending;
    }

    public boolean isPending() {
        return this.getBuilder().pending;
    }

    @Override
    public String toString() {
        return "MetaDataCommandResponse [commandID=" + builder.messageId +
                ", isPending=" + getBuilder().pending + "]";
    }

    public static class MetaDataCommandResponseBuilder extends MessageBuilder<MetaDataCommandResponseBuilder> {
        private boolean pending = true;
        @Override
        public MetaDataCommandResponse build() {
            return new MetaDataCommandResponse(this);
        }

        @Override
        public MetaDataCommandResponseBuilder parse(String message){
            return super.parse(message);
        }

    }
}
