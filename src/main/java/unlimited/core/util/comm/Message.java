/*
 * Turns messages to and from one text line of the form type|timeout|id|payload, where -1 as the
 * timeout means no limit and is held as Long.MAX_VALUE. A Message holds no fields of its own:
 * every getter and setter goes through its builder. Builders are generic in their own type, so
 * chained setters and parse return the subclass builder.
 */
package unlimited.core.util.comm;

//A message carries a type, a timeout, an id and a payload,
//all held by its builder.
public class Message<BuilderType extends Message.MessageBuilder> {
    /**
     * The builder is shared by reference, so setPayload here changes the builder, and two messages
     * built from one builder see each other's changes.
     */
    protected BuilderType builder;

    protected Message(BuilderType messageBuilder) {
        this.builder = messageBuilder;
    }

    public Long getMessageId() {
        return builder.messageId;
    }

    public Long getTimeout() {
        return builder.timeout;
    }

    public String getPayload() {
        return builder.payload;
    }

    public void setPayload(String message) {
        builder.payload = message;
    }

    public BuilderType getBuilder() {
        return this.builder;
    }

    @Override
    public String toString() {
        return (builder != null) ? this.getClass().getSimpleName() + builder.toString() : super.toString();
    }

    public LimitType getType() {
        return this.builder.type;
    }


    public static class MessageBuilder<T extends MessageBuilder> {
        public Long messageId;
        public Long timeout;
        public LimitType type;
        public String payload;
        protected static final String SEPARATOR = "|";
        protected static final String SEPARATOR_PATTERN = "\\|";

        @Override
        public String toString() {
            return " [id=" + messageId + ", timeout=" + timeout + ", type=" + type + "]";
        }

        /**
         * Defaults are bandwidth type, no timeout, id 0 and an empty payload.
         */
        public MessageBuilder() {
            this(LimitType.BANDWIDTH, Long.MAX_VALUE, 0L, "");

        }

        public MessageBuilder(LimitType type, Long timeout, Long messageId, String payload) {
            this.messageId = messageId;
            this.timeout = timeout;
            this.type = type;
            this.payload = payload;
        }

        /**
         * Example: "BANDWIDTH|-1|7|a|b" gives type BANDWIDTH, timeout Long.MAX_VALUE, id 7 and
         * payload "a|b". Fewer than three fields, an unknown type or a non-numeric field throws a
         * RuntimeException, and trailing empty tokens are dropped by split.
         */
        public T parse(String message) {
            StringBuilder payloadBuilder = new StringBuilder();
            String[] tokens = message.split(SEPARATOR_PATTERN);

            parseFields(tokens);
            appendPayload(payloadBuilder, tokens);
            this.payload = payloadBuilder.toString();
            return self();
        }

        private final void parseFields(String[] tokens) {
            this.type = LimitType.valueOf(tokens[0]);
            long timeout = Long.parseLong(tokens[1]);
            this.timeout = (timeout == -1) ? Long.MAX_VALUE : timeout;
            this.messageId = Long.parseLong(tokens[2]);
        }

        protected final void appendPayload(StringBuilder payload, String[] tokens) {
            // Payload tokens are rejoined with the separator between them but not after the last,
            // so a payload containing "|" survives the split.
            for (int i = 3; i < tokens.length; ++i) {
                payload.append(tokens[i]);

                if (needsSeparator(tokens, i)) {
                    payload.append(SEPARATOR);
                }
            }
        }

        private final boolean needsSeparator(String[] tokens, int i) {
            return tokens.length > 4 && i < tokens.length - 1;
        }


        public String serialize() {
            StringBuilder builder = new StringBuilder();
            // Reverses the mapping in parseFields, writing Long.MAX_VALUE back as -1.
            Long timeout = this.timeout.equals(Long.MAX_VALUE) ? -1 : this.timeout;
            builder.append(type.toString()).append(SEPARATOR).append(timeout).append(SEPARATOR).append(messageId).append(SEPARATOR).append(payload);
            return builder.toString();
        }

        public T setMessageId(Long messageId) {
            this.messageId = messageId;
            return self();
        }

        /**
         * This unchecked cast holds only when each subclass passes its own builder class as T.
         */
        private T self() {
            return (T) this;
        }

        public T setTimeout(Long timeout) {
            this.timeout = timeout;
            return self();
        }

        public T setType(LimitType type) {
            this.type = type;
            return self();
        }

        public T setPayload(String payload) {
            this.payload = payload;
            return self();
        }

        /**
         * Only the four common fields are copied; subclass fields such as pending or ackRequired
         * keep their own values.
         */
        public T copyFrom(MessageBuilder b) {
            messageId = b.messageId;
            timeout = b.timeout;
            payload = b.payload;
            type = b.type;
            return self();
        }

        public Message build() {
            return new Message<>(this);
        }
    }
}
