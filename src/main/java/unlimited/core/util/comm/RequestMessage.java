/*
 * Holds a request whose line puts an ack-required flag before the common fields, as in
 * "true|BANDWIDTH|-1|7|x".
 */
package unlimited.core.util.comm;

import java.util.UUID;

public class RequestMessage extends Message<RequestMessage.RequestMessageBuilder> {

    protected RequestMessage(RequestMessageBuilder messageBuilder) {
        super(messageBuilder);
    }

    /**
     * The response takes the request's id, timeout, type and payload, but not the ack flag.
     */
    public MetaDataCommandResponse toResponse() {
        return new MetaDataCommandResponse.MetaDataCommandResponseBuilder()
                .copyFrom(builder).build();
    }

    public boolean isAckRequired() {
        return this.getBuilder().ackRequired;
    }

    public static class RequestMessageBuilder extends
            MessageBuilder<RequestMessageBuilder> {

        protected Boolean ackRequired = false;
        /**
         * The counter starts at random low UUID bits once per class load; each builder takes the
         * next value, and after Long.MAX_VALUE it wraps to Long.MIN_VALUE.
         */
        private static Long nextId = UUID.randomUUID().getLeastSignificantBits();

        protected static Long allocateId() {
            Long next = nextId;
            ++nextId;
            return next;
        }
        /**
         * Even builders later filled by parse take an id here, which parse then overwrites.
         */
        public RequestMessageBuilder() {
            //assign a fresh messageId by default
            super.messageId = allocateId();

        }
        @Override
        public RequestMessage  build() {
            return new RequestMessage(this);
        }

        public RequestMessageBuilder setAckRequired(boolean ackRequired) {
            this.ackRequired = ackRequired;
            return this;
        }

        /**
         * A line starting "true" drops five characters ("true|"); any other line counts as false
         * and drops six, the length of "false|".
         */
        @Override
        public RequestMessageBuilder parse(String message) {
            this.ackRequired = message.startsWith("true");
            return  (this.ackRequired) ?
                    super.parse(message.substring("true".length() + 1)) :
                    super.parse(message.substring("false".length() + 1)) ;

        }
        @Override
        public String serialize() {
            return this.ackRequired + SEPARATOR + super.serialize();
        }

    }
}
