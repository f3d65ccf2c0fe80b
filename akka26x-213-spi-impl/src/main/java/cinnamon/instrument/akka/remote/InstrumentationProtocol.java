/*
 * Encodes and decodes a two-field message, an int id and a byte context, without generated code.
 * The immutable InstrumentedMessage holds the values, its Builder gathers them while parsing or
 * building, and PARSER drives the Builder's mergeFrom over a CodedInputStream. Writing and size
 * computation both skip fields at their default value, so the default instance encodes to no
 * bytes. Parsing ignores every field other than 100 and 101, which lets it read the
 * instrumentation fields out of bytes that also carry another message.
 */
package cinnamon.instrument.akka.remote;

import akka.protobufv3.internal.AbstractMessageLite;
import akka.protobufv3.internal.AbstractParser;
import akka.protobufv3.internal.ByteString;
import akka.protobufv3.internal.CodedInputStream;
import akka.protobufv3.internal.CodedOutputStream;
import akka.protobufv3.internal.ExtensionRegistryLite;
import akka.protobufv3.internal.InvalidProtocolBufferException;
import akka.protobufv3.internal.MessageLiteOrBuilder;
import akka.protobufv3.internal.Parser;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The instrumentation context that classic remoting appends to an Akka PDU, written by hand on the
 * protobuf runtime that Akka ships (akka.protobufv3.internal), in the form protoc gives for
 * <pre>
 *   syntax = "proto3";
 *   message InstrumentedMessage { int32 cnm_id = 100; bytes cnm_context = 101; }
 * </pre>
 * The field numbers are clear of those of Akka's AckAndEnvelopeContainer, so that a PDU followed
 * by an InstrumentedMessage still parses as either message.
 */
public final class InstrumentationProtocol {

    private InstrumentationProtocol() {
    }

    /**
     * Read access shared by the message and its Builder.
     */
    public interface InstrumentedMessageOrBuilder extends MessageLiteOrBuilder {
        int getCnmId();

        ByteString getCnmContext();
    }

    public static final class InstrumentedMessage
        extends AbstractMessageLite<InstrumentedMessage, InstrumentedMessage.Builder>
        implements InstrumentedMessageOrBuilder {

        /**
         * On the wire a tag is the field number shifted left by three, ORed with the wire type.
         * Field 100 as a varint gives tag 800, and field 101 as length-delimited bytes gives 810.
         */
        public static final int CNM_ID_FIELD_NUMBER = 100;
        public static final int CNM_CONTEXT_FIELD_NUMBER = 101;

        /**
         * Holds id 0 and an empty context, the values writeTo leaves out.
         */
        private static final InstrumentedMessage DEFAULT_INSTANCE = new InstrumentedMessage(0, ByteString.EMPTY);

        public static final Parser<InstrumentedMessage> PARSER = new AbstractParser<InstrumentedMessage>() {
            @Override
            public InstrumentedMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite registry)
                throws InvalidProtocolBufferException {
                final Builder builder = newBuilder();
                try {
                    builder.mergeFrom(input, registry);
                } catch (InvalidProtocolBufferException e) {
                    // The fields read before the error are attached to the exception as the
                    // unfinished message.
                    throw e.setUnfinishedMessage(builder.buildPartial());
                } catch (IOException e) {
                    // Other I/O errors are wrapped so that the parser only throws
                    // InvalidProtocolBufferException.
                    throw new InvalidProtocolBufferException(e).setUnfinishedMessage(builder.buildPartial());
                }
                return builder.buildPartial();
            }
        };

        private final int cnmId;
        private final ByteString cnmContext;
        /**
         * -1 marks the size as not yet computed; the fields are final, so the cached size stays
         * valid.
         */
        private int memoizedSize = -1;

        private InstrumentedMessage(int cnmId, ByteString cnmContext) {
            this.cnmId = cnmId;
            this.cnmContext = cnmContext;
        }

        public static InstrumentedMessage getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        /**
         * Both overloads throw InvalidProtocolBufferException on malformed input, while unknown
         * fields are skipped rather than rejected.
         */
        public static InstrumentedMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static InstrumentedMessage parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        @Override
        public int getCnmId() {
            return cnmId;
        }

        @Override
        public ByteString getCnmContext() {
            return cnmContext;
        }

        @Override
        public void writeTo(CodedOutputStream output) throws IOException {
            // Zero and empty are skipped, as proto3 does for default values.
            if (cnmId != 0) output.writeInt32(CNM_ID_FIELD_NUMBER, cnmId);
            if (!cnmContext.isEmpty()) output.writeBytes(CNM_CONTEXT_FIELD_NUMBER, cnmContext);
        }

        @Override
        public int getSerializedSize() {
            int size = memoizedSize;
            if (size == -1) {
                size = 0;
                // For example, id 5 costs 3 bytes: 2 for the varint tag 800 and 1 for the value. A
                // 4-byte context adds 7: 2 for tag 810, 1 for the length and 4 of data.
                if (cnmId != 0) size += CodedOutputStream.computeInt32Size(CNM_ID_FIELD_NUMBER, cnmId);
                if (!cnmContext.isEmpty()) size += CodedOutputStream.computeBytesSize(CNM_CONTEXT_FIELD_NUMBER, cnmContext);
                memoizedSize = size;
            }
            return size;
        }

        @Override
        public Parser<InstrumentedMessage> getParserForType() {
            return PARSER;
        }

        @Override
        public Builder newBuilderForType() {
            return newBuilder();
        }

        @Override
        public Builder toBuilder() {
            // Copies both fields into a new Builder, so changes to it leave this message
            // untouched.
            return newBuilder().setCnmId(cnmId).setCnmContext(cnmContext);
        }

        @Override
        public InstrumentedMessage getDefaultInstanceForType() {
            return DEFAULT_INSTANCE;
        }

        @Override
        public boolean isInitialized() {
            // No field is required, so every message counts as initialized.
            return true;
        }

        public static final class Builder
            extends AbstractMessageLite.Builder<InstrumentedMessage, Builder>
            implements InstrumentedMessageOrBuilder {

            private int cnmId;
            /**
             * Never null: it starts empty and setCnmContext rejects null.
             */
            private ByteString cnmContext = ByteString.EMPTY;

            private Builder() {
            }

            @Override
            public int getCnmId() {
                return cnmId;
            }

            public Builder setCnmId(int value) {
                cnmId = value;
                return this;
            }

            @Override
            public ByteString getCnmContext() {
                return cnmContext;
            }

            public Builder setCnmContext(ByteString value) {
                if (value == null) throw new NullPointerException();
                cnmContext = value;
                return this;
            }

            @Override
            public Builder clear() {
                cnmId = 0;
                cnmContext = ByteString.EMPTY;
                return this;
            }

            @Override
            public InstrumentedMessage build() {
                // Same as buildPartial, since there is nothing required to check.
                return buildPartial();
            }

            @Override
            public InstrumentedMessage buildPartial() {
                return new InstrumentedMessage(cnmId, cnmContext);
            }

            @Override
            public Builder clone() {
                // The ByteString is shared rather than copied; ByteString is immutable.
                return new Builder().setCnmId(cnmId).setCnmContext(cnmContext);
            }

            @Override
            public InstrumentedMessage getDefaultInstanceForType() {
                return DEFAULT_INSTANCE;
            }

            @Override
            public boolean isInitialized() {
                return true;
            }

            @Override
            protected Builder internalMergeFrom(InstrumentedMessage other) {
                // Only non-default values of other overwrite this builder, so merging the default
                // instance changes nothing.
                if (other.cnmId != 0) cnmId = other.cnmId;
                if (!other.cnmContext.isEmpty()) cnmContext = other.cnmContext;
                return this;
            }

            /**
             * Reads the two fields and skips every other, such as those of the PDU in front.
             */
            @Override
            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite registry) throws IOException {
                while (true) {
                    // readTag returns 0 at the end of the input, which ends the loop.
                    final int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case CNM_ID_FIELD_NUMBER << 3:
                            // A field seen twice keeps its last value.
                            cnmId = input.readInt32();
                            break;
                        case (CNM_CONTEXT_FIELD_NUMBER << 3) | 2:
                            cnmContext = input.readBytes();
                            break;
                        default:
                            // Unknown fields are dropped, not kept on the builder. skipField
                            // returns false only for an end-group tag, which also ends the read.
                            if (!input.skipField(tag)) return this;
                    }
                }
            }
        }
    }
}
