/*
 * Holds the reply to a forwarded message as an immutable protocol buffers message with six fields:
 * a success flag, two strings, two Timestamps and an unsigned 64-bit offset. It converts that
 * reply to and from the protobuf wire format. Instances come from the nested Builder or from
 * PARSER, which runs a fresh Builder through its tag-reading mergeFrom and then buildPartial;
 * buildPartial0 copies only the builder fields whose presence bits are set. Each string field
 * holds either a String or a ByteString and switches form lazily when the other form is requested.
 * Serialized size and hash code are memoized on first use, so both depend on the instance never
 * changing after it is built.
 */
package org.zennoren.enterprise.integrations.outputs.forwarder.grpc;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;
import com.google.protobuf.RuntimeVersion;
import com.google.protobuf.SingleFieldBuilder;
import com.google.protobuf.Timestamp;
import com.google.protobuf.TimestampOrBuilder;
import com.google.protobuf.UninitializedMessageException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Immutable once built: every field is assigned either by a field initializer, by the private
 * no-arg constructor, or by Builder.buildPartial0 before the instance is returned.
 */
public  final class ForwardMessageResponse extends
    GeneratedMessage implements 
    // @@protoc_insertion_point(message_implements:org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse)
    ForwardMessageResponseOrBuilder {
private static final long serialVersionUID = 0L;
  static {
    // Runs once when the class loads and checks that the protobuf runtime on the classpath accepts
    // the code level named here, so a mismatched runtime fails at class load rather than at first
    // use.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 34,
      /* patch= */ 1,
      /* suffix= */ "",
      "ForwardMessageResponse");
  }
  // Use ForwardMessageResponse.newBuilder() to construct.
  private ForwardMessageResponse(GeneratedMessage.Builder<?> builder) {
    // The builder constructor copies nothing field by field; the fields keep their initializer
    // defaults until buildPartial0 overwrites the ones the builder marked as set.
    super(builder);
  }
  /**
   * Used only to create DEFAULT_INSTANCE, so the shared default has both strings empty, the flag
   * false, the offset zero and no Timestamps.
   */
  private ForwardMessageResponse() {
    id_ = "";
    requestId_ = "";
  }

  public static final Descriptors.Descriptor
      getDescriptor() {
    // The descriptor is held by ClusterToClusterForwarderServices, and the Builder's descriptor
    // methods return the same object.
    return ClusterToClusterForwarderServices.internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // The accessor table is initialized lazily on first reflective access and binds reflection to
    // this class and its Builder.
    return ClusterToClusterForwarderServices.internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            ForwardMessageResponse.class, Builder.class);
  }

  /**
   * Message-side presence bits cover only the two Timestamps: 0x01 for timestamp and 0x02 for
   * request_timestamp. The other four fields have no presence and count as set when they differ
   * from their default value.
   */
  private int bitField0_;
  public static final int MESSAGESUCCESS_FIELD_NUMBER = 1;
  private boolean messageSuccess_ = false;
  /**
   * <code>bool message_success = 1;</code>
   * @return The messageSuccess.
   */
  @Override
  public boolean getMessageSuccess() {
    return messageSuccess_;
  }

  public static final int ID_FIELD_NUMBER = 2;
  @SuppressWarnings("serial")
  private volatile Object id_ = "";
  /**
   * <code>string id = 2;</code>
   * @return The id.
   */
  @Override
  public String getId() {
    Object ref = id_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      // Decodes once and caches the String. A later getIdBytes re-encodes and caches bytes again,
      // so alternating between the two getters converts each time.
      String s = bs.toStringUtf8();
      id_ = s;
      return s;
    }
  }
  /**
   * <code>string id = 2;</code>
   * @return The bytes for id.
   */
  @Override
  public ByteString
      getIdBytes() {
    Object ref = id_;
    if (ref instanceof String) {
      // Encodes the String to UTF-8 and keeps the bytes, so repeated serialization or byte access
      // skips the encoding step.
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      id_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int REQUESTID_FIELD_NUMBER = 3;
  @SuppressWarnings("serial")
  private volatile Object requestId_ = "";
  /**
   * <code>string request_id = 3;</code>
   * @return The requestId.
   */
  @Override
  public String getRequestId() {
    // Same lazy String/ByteString caching as getId, applied to request_id.
    Object ref = requestId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs = 
          (ByteString) ref;
      String s = bs.toStringUtf8();
      requestId_ = s;
      return s;
    }
  }
  /**
   * <code>string request_id = 3;</code>
   * @return The bytes for requestId.
   */
  @Override
  public ByteString
      getRequestIdBytes() {
    Object ref = requestId_;
    // Same lazy encoding as getIdBytes, applied to request_id.
    if (ref instanceof String) {
      ByteString b = 
          ByteString.copyFromUtf8(
              (String) ref);
      requestId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int TIMESTAMP_FIELD_NUMBER = 4;
  private Timestamp timestamp_;
  /**
   * <code>.google.protobuf.Timestamp timestamp = 4;</code>
   * @return Whether the timestamp field is set.
   */
  @Override
  public boolean hasTimestamp() {
    // The bit is set only by buildPartial0 when the builder had timestamp marked (builder bit
    // 0x08).
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>.google.protobuf.Timestamp timestamp = 4;</code>
   * @return The timestamp.
   */
  @Override
  public Timestamp getTimestamp() {
    // Never returns null. An unset field yields the default Timestamp, so hasTimestamp is the only
    // way to tell an unset field from one explicitly set to zero.
    return timestamp_ == null ? Timestamp.getDefaultInstance() : timestamp_;
  }
  /**
   * <code>.google.protobuf.Timestamp timestamp = 4;</code>
   */
  @Override
  public TimestampOrBuilder getTimestampOrBuilder() {
    return timestamp_ == null ? Timestamp.getDefaultInstance() : timestamp_;
  }

  public static final int REQUESTTIMESTAMP_FIELD_NUMBER = 5;
  private Timestamp requestTimestamp_;
  /**
   * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
   * @return Whether the requestTimestamp field is set.
   */
  @Override
  public boolean hasRequestTimestamp() {
    // Reads message bit 0x02, which buildPartial0 sets from builder bit 0x10.
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
   * @return The requestTimestamp.
   */
  @Override
  public Timestamp getRequestTimestamp() {
    // Falls back to the default Timestamp exactly as getTimestamp does.
    return requestTimestamp_ == null ? Timestamp.getDefaultInstance() : requestTimestamp_;
  }
  /**
   * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
   */
  @Override
  public TimestampOrBuilder getRequestTimestampOrBuilder() {
    return requestTimestamp_ == null ? Timestamp.getDefaultInstance() : requestTimestamp_;
  }

  public static final int REQUESTJOURNALOFFSET_FIELD_NUMBER = 6;
  /**
   * A uint64 held in a signed long. Wire values above Long.MAX_VALUE read back as negative
   * numbers, and callers must treat the bits as unsigned.
   */
  private long requestJournalOffset_ = 0L;
  /**
   * <code>uint64 request_journal_offset = 6;</code>
   * @return The requestJournalOffset.
   */
  @Override
  public long getRequestJournalOffset() {
    return requestJournalOffset_;
  }

  /**
   * Caches the initialization check: -1 means not yet computed, 0 means false and 1 means true.
   */
  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field here is required, so the first call always records true and every later call
    // returns at the check for 1.
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Fields are written in field-number order. The flag, the strings and the offset are skipped
    // when they hold default values, so a default instance writes only its unknown fields.
    if (messageSuccess_) {
      output.writeBool(1, messageSuccess_);
    }
    if (!GeneratedMessage.isStringEmpty(id_)) {
      GeneratedMessage.writeString(output, 2, id_);
    }
    if (!GeneratedMessage.isStringEmpty(requestId_)) {
      GeneratedMessage.writeString(output, 3, requestId_);
    }
    // Timestamps are written based on presence, not value, so a Timestamp set to all zeros still
    // emits a tag and a zero length, which is 2 bytes.
    if (((bitField0_ & 0x00000001) != 0)) {
      output.writeMessage(4, getTimestamp());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      output.writeMessage(5, getRequestTimestamp());
    }
    if (requestJournalOffset_ != 0L) {
      output.writeUInt64(6, requestJournalOffset_);
    }
    // Unknown fields are appended last, so fields this schema does not know survive a parse and
    // re-serialize round trip.
    getUnknownFields().writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    // memoizedSize starts at -1. Example: with only messageSuccess=true and
    // requestJournalOffset=300, the bool costs 1 tag byte plus 1 value byte, and 300 costs 1 tag
    // byte plus a 2-byte varint, for a cached total of 5.
    int size = memoizedSize;
    if (size != -1) return size;

    size = 0;
    if (messageSuccess_) {
      size += CodedOutputStream
        .computeBoolSize(1, messageSuccess_);
    }
    if (!GeneratedMessage.isStringEmpty(id_)) {
      size += GeneratedMessage.computeStringSize(2, id_);
    }
    if (!GeneratedMessage.isStringEmpty(requestId_)) {
      size += GeneratedMessage.computeStringSize(3, requestId_);
    }
    if (((bitField0_ & 0x00000001) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(4, getTimestamp());
    }
    if (((bitField0_ & 0x00000002) != 0)) {
      size += CodedOutputStream
        .computeMessageSize(5, getRequestTimestamp());
    }
    if (requestJournalOffset_ != 0L) {
      size += CodedOutputStream
        .computeUInt64Size(6, requestJournalOffset_);
    }
    // Unknown fields count toward the size, keeping the total consistent with what writeTo emits.
    size += getUnknownFields().getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    // Objects of any other type are handed to the superclass comparison instead of returning false
    // directly.
    if (!(obj instanceof ForwardMessageResponse)) {
      return super.equals(obj);
    }
    ForwardMessageResponse other = (ForwardMessageResponse) obj;

    if (getMessageSuccess()
        != other.getMessageSuccess()) return false;
    // The comparison goes through getId, so a String held on one side and an equal ByteString on
    // the other still compare equal after decoding.
    if (!getId()
        .equals(other.getId())) return false;
    if (!getRequestId()
        .equals(other.getRequestId())) return false;
    // Presence is compared before value, so a Timestamp set to all zeros differs from an unset one
    // even though both getters return equal defaults.
    if (hasTimestamp() != other.hasTimestamp()) return false;
    if (hasTimestamp()) {
      if (!getTimestamp()
          .equals(other.getTimestamp())) return false;
    }
    if (hasRequestTimestamp() != other.hasRequestTimestamp()) return false;
    if (hasRequestTimestamp()) {
      if (!getRequestTimestamp()
          .equals(other.getRequestTimestamp())) return false;
    }
    if (getRequestJournalOffset()
        != other.getRequestJournalOffset()) return false;
    // Messages whose known fields match but whose unknown fields differ are unequal.
    if (!getUnknownFields().equals(other.getUnknownFields())) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // Zero marks the hash as not computed. If the mixed hash itself comes out as 0, it is simply
    // recomputed on every call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    // Each field's number is mixed in before its value, so the same value in different fields
    // contributes differently. Timestamps are mixed in only when present, which keeps the hash
    // consistent with equals.
    hash = (19 * hash) + getDescriptor().hashCode();
    hash = (37 * hash) + MESSAGESUCCESS_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashBoolean(
        getMessageSuccess());
    hash = (37 * hash) + ID_FIELD_NUMBER;
    hash = (53 * hash) + getId().hashCode();
    hash = (37 * hash) + REQUESTID_FIELD_NUMBER;
    hash = (53 * hash) + getRequestId().hashCode();
    if (hasTimestamp()) {
      hash = (37 * hash) + TIMESTAMP_FIELD_NUMBER;
      hash = (53 * hash) + getTimestamp().hashCode();
    }
    if (hasRequestTimestamp()) {
      hash = (37 * hash) + REQUESTTIMESTAMP_FIELD_NUMBER;
      hash = (53 * hash) + getRequestTimestamp().hashCode();
    }
    hash = (37 * hash) + REQUESTJOURNALOFFSET_FIELD_NUMBER;
    hash = (53 * hash) + Internal.hashLong(
        getRequestJournalOffset());
    hash = (29 * hash) + getUnknownFields().hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static ForwardMessageResponse parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    // Every parseFrom overload delegates to PARSER or to a GeneratedMessage helper around it, so
    // all of them share the Builder-based decoding loop.
    return PARSER.parseFrom(data);
  }
  public static ForwardMessageResponse parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ForwardMessageResponse parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ForwardMessageResponse parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ForwardMessageResponse parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static ForwardMessageResponse parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static ForwardMessageResponse parseFrom(InputStream input)
      throws IOException {
    // The stream variants let IOException from the stream propagate unchanged instead of wrapping
    // it as a protocol error.
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ForwardMessageResponse parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  public static ForwardMessageResponse parseDelimitedFrom(InputStream input)
      throws IOException {
    // Reads a varint length prefix first and then decodes exactly that many bytes, which allows
    // several messages to sit back to back in one stream.
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input);
  }
  public static ForwardMessageResponse parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static ForwardMessageResponse parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input);
  }
  public static ForwardMessageResponse parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessage
        .parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    // Goes through DEFAULT_INSTANCE.toBuilder, which for the default instance returns an empty
    // Builder without merging anything.
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(ForwardMessageResponse prototype) {
    // Starts empty and merges the prototype, so only the prototype's non-default fields and
    // present Timestamps are copied.
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // The identity check skips a merge that would copy nothing from the default instance.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      AbstractMessage.BuilderParent parent) {
    // A builder with a parent reports its changes to that parent through onChanged, which lets it
    // be edited in place inside an enclosing builder.
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * Protobuf type {@code org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse}
   */
  public static final class Builder extends
      GeneratedMessage.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse)
      ForwardMessageResponseOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return ClusterToClusterForwarderServices.internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return ClusterToClusterForwarderServices.internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              ForwardMessageResponse.class, Builder.class);
    }

    // Construct using org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse.newBuilder()
    private Builder() {
      // Both constructors run the same optional eager setup of the Timestamp field builders.
      maybeForceBuilderInitialization();
    }

    private Builder(
        AbstractMessage.BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      // When the library-wide alwaysUseFieldBuilders flag is on, both Timestamp field builders are
      // created up front instead of on first need.
      if (GeneratedMessage.alwaysUseFieldBuilders) {
        internalGetTimestampFieldBuilder();
        internalGetRequestTimestampFieldBuilder();
      }
    }
    @Override
    public Builder clear() {
      // Every field returns to its default and every presence bit is cleared. Nested builders are
      // disposed and dropped so that a later access creates fresh ones.
      super.clear();
      bitField0_ = 0;
      messageSuccess_ = false;
      id_ = "";
      requestId_ = "";
      timestamp_ = null;
      if (timestampBuilder_ != null) {
        timestampBuilder_.dispose();
        timestampBuilder_ = null;
      }
      requestTimestamp_ = null;
      if (requestTimestampBuilder_ != null) {
        requestTimestampBuilder_.dispose();
        requestTimestampBuilder_ = null;
      }
      requestJournalOffset_ = 0L;
      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return ClusterToClusterForwarderServices.internal_static_org_zennoren_enterprise_integrations_outputs_forwarder_grpc_ForwardMessageResponse_descriptor;
    }

    @Override
    public ForwardMessageResponse getDefaultInstanceForType() {
      return ForwardMessageResponse.getDefaultInstance();
    }

    @Override
    public ForwardMessageResponse build() {
      ForwardMessageResponse result = buildPartial();
      // isInitialized on the result always returns true in this class, so this exception is never
      // thrown for this type.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public ForwardMessageResponse buildPartial() {
      ForwardMessageResponse result = new ForwardMessageResponse(this);
      // An untouched builder has bitField0_ of 0, so the copy step is skipped and the result keeps
      // the constructor defaults.
      if (bitField0_ != 0) { buildPartial0(result); }
      onBuilt();
      return result;
    }

    /**
     * Translates builder presence bits to message bits. Example: a builder bitField0_ of 0x18
     * (both Timestamps set) becomes a message bitField0_ of 0x03, while 0x06 (both strings set)
     * copies the strings and adds no message bits.
     */
    private void buildPartial0(ForwardMessageResponse result) {
      int from_bitField0_ = bitField0_;
      if (((from_bitField0_ & 0x00000001) != 0)) {
        result.messageSuccess_ = messageSuccess_;
      }
      if (((from_bitField0_ & 0x00000002) != 0)) {
        // The stored form, String or ByteString, is copied unchanged. Conversion is left to the
        // message's own getters.
        result.id_ = id_;
      }
      if (((from_bitField0_ & 0x00000004) != 0)) {
        result.requestId_ = requestId_;
      }
      int to_bitField0_ = 0;
      if (((from_bitField0_ & 0x00000008) != 0)) {
        // Takes the built message from the field builder if one exists; otherwise it takes the
        // plain stored value, which is the only place the value lives in that case.
        result.timestamp_ = timestampBuilder_ == null
            ? timestamp_
            : timestampBuilder_.build();
        to_bitField0_ |= 0x00000001;
      }
      if (((from_bitField0_ & 0x00000010) != 0)) {
        result.requestTimestamp_ = requestTimestampBuilder_ == null
            ? requestTimestamp_
            : requestTimestampBuilder_.build();
        to_bitField0_ |= 0x00000002;
      }
      if (((from_bitField0_ & 0x00000020) != 0)) {
        result.requestJournalOffset_ = requestJournalOffset_;
      }
      result.bitField0_ |= to_bitField0_;
    }

    @Override
    public Builder mergeFrom(Message other) {
      // Same-type messages go through the typed merge below. Any other Message goes through the
      // superclass's descriptor-driven merge.
      if (other instanceof ForwardMessageResponse) {
        return mergeFrom((ForwardMessageResponse)other);
      } else {
        super.mergeFrom(other);
        return this;
      }
    }

    public Builder mergeFrom(ForwardMessageResponse other) {
      // Merging the default instance would change nothing, so the method returns before calling
      // onChanged.
      if (other == ForwardMessageResponse.getDefaultInstance()) return this;
      // Only non-default values are merged, so a merge can never reset a field to false, empty or
      // zero. Example: if this builder has id "a" and other has id "", the id stays "a".
      if (other.getMessageSuccess() != false) {
        setMessageSuccess(other.getMessageSuccess());
      }
      if (!other.getId().isEmpty()) {
        // Copies other's raw stored form directly, which avoids decoding a ByteString just to test
        // or copy it.
        id_ = other.id_;
        bitField0_ |= 0x00000002;
        onChanged();
      }
      if (!other.getRequestId().isEmpty()) {
        requestId_ = other.requestId_;
        bitField0_ |= 0x00000004;
        onChanged();
      }
      // Present Timestamps are merged field by field through mergeTimestamp, not replaced
      // outright.
      if (other.hasTimestamp()) {
        mergeTimestamp(other.getTimestamp());
      }
      if (other.hasRequestTimestamp()) {
        mergeRequestTimestamp(other.getRequestTimestamp());
      }
      if (other.getRequestJournalOffset() != 0L) {
        setRequestJournalOffset(other.getRequestJournalOffset());
      }
      // Unknown fields are merged before the final onChanged, so the parent is notified once for
      // the whole merge.
      this.mergeUnknownFields(other.getUnknownFields());
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      // A null registry is rejected before any input is consumed.
      if (extensionRegistry == null) {
        throw new NullPointerException();
      }
      try {
        boolean done = false;
        while (!done) {
          // Each tag is the field number shifted left by 3, combined with the wire type. A tag of
          // 0 marks the end of input.
          int tag = input.readTag();
          switch (tag) {
            case 0:
              done = true;
              break;
            // 8 is field 1 with wire type 0 (varint).
            case 8: {
              messageSuccess_ = input.readBool();
              bitField0_ |= 0x00000001;
              break;
            } // case 8
            // 18 is field 2 with wire type 2 (length-delimited). Bytes that are not valid UTF-8
            // make the read throw instead of storing a bad string.
            case 18: {
              id_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000002;
              break;
            } // case 18
            // 26 is field 3, also length-delimited and subject to the same UTF-8 check.
            case 26: {
              requestId_ = input.readStringRequireUtf8();
              bitField0_ |= 0x00000004;
              break;
            } // case 26
            // 34 is field 4. The value is read into the nested Timestamp builder, so repeated
            // occurrences of the field merge rather than replace.
            case 34: {
              input.readMessage(
                  internalGetTimestampFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000008;
              break;
            } // case 34
            // 42 is field 5, handled like field 4 but with its own field builder and presence bit.
            case 42: {
              input.readMessage(
                  internalGetRequestTimestampFieldBuilder().getBuilder(),
                  extensionRegistry);
              bitField0_ |= 0x00000010;
              break;
            } // case 42
            // 48 is field 6 as a varint. All 64 bits are kept in the signed long.
            case 48: {
              requestJournalOffset_ = input.readUInt64();
              bitField0_ |= 0x00000020;
              break;
            } // case 48
            // Any other tag is kept as an unknown field, including a known field number sent with
            // the wrong wire type; for example, field 1 sent as length-delimited arrives as tag
            // 10. A false return means an end-group tag, which stops the loop.
            default: {
              if (!super.parseUnknownField(input, extensionRegistry, tag)) {
                done = true; // was an endgroup tag
              }
              break;
            } // default:
          } // switch (tag)
        } // while (!done)
      } catch (InvalidProtocolBufferException e) {
        // A parse error that wraps an I/O failure is rethrown as that underlying IOException.
        throw e.unwrapIOException();
      } finally {
        // Runs even when parsing fails, so a parent builder is notified of whatever fields were
        // already read.
        onChanged();
      } // finally
      return this;
    }
    /**
     * Builder presence bits, one per field in field-number order: 0x01 message_success, 0x02 id,
     * 0x04 request_id, 0x08 timestamp, 0x10 request_timestamp and 0x20 request_journal_offset.
     */
    private int bitField0_;

    private boolean messageSuccess_ ;
    /**
     * <code>bool message_success = 1;</code>
     * @return The messageSuccess.
     */
    @Override
    public boolean getMessageSuccess() {
      return messageSuccess_;
    }
    /**
     * <code>bool message_success = 1;</code>
     * @param value The messageSuccess to set.
     * @return This builder for chaining.
     */
    public Builder setMessageSuccess(boolean value) {

      messageSuccess_ = value;
      // The bit is set even for false, so buildPartial0 copies the value; it still serializes as
      // absent because writeTo skips false.
      bitField0_ |= 0x00000001;
      onChanged();
      return this;
    }
    /**
     * <code>bool message_success = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearMessageSuccess() {
      // Clearing both the bit and the value makes buildPartial0 skip this field.
      bitField0_ = (bitField0_ & ~0x00000001);
      messageSuccess_ = false;
      onChanged();
      return this;
    }

    /**
     * Unlike the message's field, this one is not volatile; a builder is not meant to be shared
     * between threads.
     */
    private Object id_ = "";
    /**
     * <code>string id = 2;</code>
     * @return The id.
     */
    public String getId() {
      // Decodes and caches the String, mirroring the message getter but with the branches in the
      // opposite order.
      Object ref = id_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        id_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string id = 2;</code>
     * @return The bytes for id.
     */
    @Override
    public ByteString
        getIdBytes() {
      Object ref = id_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        id_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string id = 2;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        String value) {
      // Null is rejected here, so id_ is never null.
      if (value == null) { throw new NullPointerException(); }
      id_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }
    /**
     * <code>string id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {
      // The value resets to the default instance's id, which is the empty string.
      id_ = getDefaultInstance().getId();
      bitField0_ = (bitField0_ & ~0x00000002);
      onChanged();
      return this;
    }
    /**
     * <code>string id = 2;</code>
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Rejects bytes that are not valid UTF-8, the same rule the parser applies to tag 18.
      checkByteStringIsUtf8(value);
      id_ = value;
      bitField0_ |= 0x00000002;
      onChanged();
      return this;
    }

    private Object requestId_ = "";
    /**
     * <code>string request_id = 3;</code>
     * @return The requestId.
     */
    public String getRequestId() {
      Object ref = requestId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        requestId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <code>string request_id = 3;</code>
     * @return The bytes for requestId.
     */
    @Override
    public ByteString
        getRequestIdBytes() {
      Object ref = requestId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        requestId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <code>string request_id = 3;</code>
     * @param value The requestId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestId(
        String value) {
      // Null is rejected here, so requestId_ is never null.
      if (value == null) { throw new NullPointerException(); }
      requestId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }
    /**
     * <code>string request_id = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestId() {
      // The value resets to the default instance's request_id, which is empty.
      requestId_ = getDefaultInstance().getRequestId();
      bitField0_ = (bitField0_ & ~0x00000004);
      onChanged();
      return this;
    }
    /**
     * <code>string request_id = 3;</code>
     * @param value The bytes for requestId to set.
     * @return This builder for chaining.
     */
    public Builder setRequestIdBytes(
        ByteString value) {
      if (value == null) { throw new NullPointerException(); }
      // Applies the same UTF-8 check as setIdBytes before the bytes are stored.
      checkByteStringIsUtf8(value);
      requestId_ = value;
      bitField0_ |= 0x00000004;
      onChanged();
      return this;
    }

    /**
     * The value lives in timestamp_ until a field builder is created. From then on it lives only
     * in timestampBuilder_, and timestamp_ is set back to null.
     */
    private Timestamp timestamp_;
    private SingleFieldBuilder<
        Timestamp, Timestamp.Builder, TimestampOrBuilder> timestampBuilder_;
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     * @return Whether the timestamp field is set.
     */
    public boolean hasTimestamp() {
      return ((bitField0_ & 0x00000008) != 0);
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     * @return The timestamp.
     */
    public Timestamp getTimestamp() {
      // Reads from whichever holder is active and falls back to the default Timestamp when neither
      // holds a value.
      if (timestampBuilder_ == null) {
        return timestamp_ == null ? Timestamp.getDefaultInstance() : timestamp_;
      } else {
        return timestampBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    public Builder setTimestamp(Timestamp value) {
      if (timestampBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Without a field builder the given message is stored as is. Timestamp messages are
        // immutable, so the builder is not affected by what the caller does afterwards.
        timestamp_ = value;
      } else {
        timestampBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    public Builder setTimestamp(
        Timestamp.Builder builderForValue) {
      if (timestampBuilder_ == null) {
        // Builds the given builder immediately, so later changes to builderForValue do not reach
        // this field.
        timestamp_ = builderForValue.build();
      } else {
        timestampBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000008;
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    public Builder mergeTimestamp(Timestamp value) {
      if (timestampBuilder_ == null) {
        // A real existing value is merged field by field; an unset or default one is simply
        // replaced. Example: an existing seconds=5, nanos=0 merged with seconds=0, nanos=7 gives
        // seconds=5, nanos=7, because a merge copies only non-zero fields.
        if (((bitField0_ & 0x00000008) != 0) &&
          timestamp_ != null &&
          timestamp_ != Timestamp.getDefaultInstance()) {
          getTimestampBuilder().mergeFrom(value);
        } else {
          timestamp_ = value;
        }
      } else {
        timestampBuilder_.mergeFrom(value);
      }
      if (timestamp_ != null) {
        bitField0_ |= 0x00000008;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    public Builder clearTimestamp() {
      // The bit, the plain value and any nested builder are all dropped, so the next access starts
      // from an unset field.
      bitField0_ = (bitField0_ & ~0x00000008);
      timestamp_ = null;
      if (timestampBuilder_ != null) {
        timestampBuilder_.dispose();
        timestampBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    public Timestamp.Builder getTimestampBuilder() {
      // Marks the field present before returning, so even an untouched Timestamp builder causes an
      // empty Timestamp to be serialized.
      bitField0_ |= 0x00000008;
      onChanged();
      return internalGetTimestampFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    public TimestampOrBuilder getTimestampOrBuilder() {
      // Returns a live view from the field builder when one exists, which avoids building a
      // message just to read it.
      if (timestampBuilder_ != null) {
        return timestampBuilder_.getMessageOrBuilder();
      } else {
        return timestamp_ == null ?
            Timestamp.getDefaultInstance() : timestamp_;
      }
    }
    /**
     * <code>.google.protobuf.Timestamp timestamp = 4;</code>
     */
    private SingleFieldBuilder<
        Timestamp, Timestamp.Builder, TimestampOrBuilder>
        internalGetTimestampFieldBuilder() {
      if (timestampBuilder_ == null) {
        // Seeded with the current value, the parent link and the clean state, so that later edits
        // report back through this builder.
        timestampBuilder_ = new SingleFieldBuilder<
            Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                getTimestamp(),
                getParentForChildren(),
                isClean());
        // Nulling the plain value keeps the field builder as the single holder, as getTimestamp
        // and buildPartial0 expect.
        timestamp_ = null;
      }
      return timestampBuilder_;
    }

    /**
     * Same two-holder scheme as timestamp, using builder bit 0x10.
     */
    private Timestamp requestTimestamp_;
    private SingleFieldBuilder<
        Timestamp, Timestamp.Builder, TimestampOrBuilder> requestTimestampBuilder_;
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     * @return Whether the requestTimestamp field is set.
     */
    public boolean hasRequestTimestamp() {
      return ((bitField0_ & 0x00000010) != 0);
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     * @return The requestTimestamp.
     */
    public Timestamp getRequestTimestamp() {
      if (requestTimestampBuilder_ == null) {
        // Reads from whichever holder is active, like getTimestamp.
        return requestTimestamp_ == null ? Timestamp.getDefaultInstance() : requestTimestamp_;
      } else {
        return requestTimestampBuilder_.getMessage();
      }
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    public Builder setRequestTimestamp(Timestamp value) {
      if (requestTimestampBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        // Stores the immutable message directly when no field builder exists.
        requestTimestamp_ = value;
      } else {
        requestTimestampBuilder_.setMessage(value);
      }
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    public Builder setRequestTimestamp(
        Timestamp.Builder builderForValue) {
      if (requestTimestampBuilder_ == null) {
        // Builds the given builder immediately, so later changes to it are not seen here.
        requestTimestamp_ = builderForValue.build();
      } else {
        requestTimestampBuilder_.setMessage(builderForValue.build());
      }
      bitField0_ |= 0x00000010;
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    public Builder mergeRequestTimestamp(Timestamp value) {
      if (requestTimestampBuilder_ == null) {
        // Merges into a real existing value and otherwise replaces it, like mergeTimestamp.
        if (((bitField0_ & 0x00000010) != 0) &&
          requestTimestamp_ != null &&
          requestTimestamp_ != Timestamp.getDefaultInstance()) {
          getRequestTimestampBuilder().mergeFrom(value);
        } else {
          requestTimestamp_ = value;
        }
      } else {
        requestTimestampBuilder_.mergeFrom(value);
      }
      if (requestTimestamp_ != null) {
        bitField0_ |= 0x00000010;
        onChanged();
      }
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    public Builder clearRequestTimestamp() {
      // The bit, the value and any nested builder are all reset.
      bitField0_ = (bitField0_ & ~0x00000010);
      requestTimestamp_ = null;
      if (requestTimestampBuilder_ != null) {
        requestTimestampBuilder_.dispose();
        requestTimestampBuilder_ = null;
      }
      onChanged();
      return this;
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    public Timestamp.Builder getRequestTimestampBuilder() {
      // Marks the field present even if the returned builder is never modified.
      bitField0_ |= 0x00000010;
      onChanged();
      return internalGetRequestTimestampFieldBuilder().getBuilder();
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    public TimestampOrBuilder getRequestTimestampOrBuilder() {
      // Returns the live builder view when one exists and the stored message otherwise.
      if (requestTimestampBuilder_ != null) {
        return requestTimestampBuilder_.getMessageOrBuilder();
      } else {
        return requestTimestamp_ == null ?
            Timestamp.getDefaultInstance() : requestTimestamp_;
      }
    }
    /**
     * <code>.google.protobuf.Timestamp request_timestamp = 5;</code>
     */
    private SingleFieldBuilder<
        Timestamp, Timestamp.Builder, TimestampOrBuilder>
        internalGetRequestTimestampFieldBuilder() {
      if (requestTimestampBuilder_ == null) {
        // Created lazily and seeded with the current value; the plain value is then nulled so the
        // builder is the only holder.
        requestTimestampBuilder_ = new SingleFieldBuilder<
            Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                getRequestTimestamp(),
                getParentForChildren(),
                isClean());
        requestTimestamp_ = null;
      }
      return requestTimestampBuilder_;
    }

    private long requestJournalOffset_ ;
    /**
     * <code>uint64 request_journal_offset = 6;</code>
     * @return The requestJournalOffset.
     */
    @Override
    public long getRequestJournalOffset() {
      return requestJournalOffset_;
    }
    /**
     * <code>uint64 request_journal_offset = 6;</code>
     * @param value The requestJournalOffset to set.
     * @return This builder for chaining.
     */
    public Builder setRequestJournalOffset(long value) {

      // Any long is accepted. A negative value is written as a large unsigned number; for example,
      // -1 becomes a 10-byte varint.
      requestJournalOffset_ = value;
      bitField0_ |= 0x00000020;
      onChanged();
      return this;
    }
    /**
     * <code>uint64 request_journal_offset = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearRequestJournalOffset() {
      // Clearing the bit and zeroing the value make the field absent both in the built message and
      // on the wire.
      bitField0_ = (bitField0_ & ~0x00000020);
      requestJournalOffset_ = 0L;
      onChanged();
      return this;
    }

    // @@protoc_insertion_point(builder_scope:org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse)
  }

  // @@protoc_insertion_point(class_scope:org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardMessageResponse)
  private static final ForwardMessageResponse DEFAULT_INSTANCE;
  static {
    // This is the instance getDefaultInstance returns and the one the identity checks in toBuilder
    // and mergeFrom compare against.
    DEFAULT_INSTANCE = new ForwardMessageResponse();
  }

  public static ForwardMessageResponse getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<ForwardMessageResponse>
      PARSER = new AbstractParser<ForwardMessageResponse>() {
    @Override
    public ForwardMessageResponse parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      Builder builder = newBuilder();
      try {
        builder.mergeFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // Attaches whatever was decoded before the failure, so callers can inspect the partial
        // message through the exception.
        throw e.setUnfinishedMessage(builder.buildPartial());
      } catch (UninitializedMessageException e) {
        // Turns a missing-required-field failure into a protocol error that carries the partial
        // message, so callers only handle one exception type.
        throw e.asInvalidProtocolBufferException().setUnfinishedMessage(builder.buildPartial());
      } catch (IOException e) {
        // Wraps a plain stream I/O failure as a protocol error together with the partial result.
        throw new InvalidProtocolBufferException(e)
            .setUnfinishedMessage(builder.buildPartial());
      }
      return builder.buildPartial();
    }
  };

  public static Parser<ForwardMessageResponse> parser() {
    // Returns the same shared parser as getParserForType, for callers that only have the class and
    // not an instance.
    return PARSER;
  }

  @Override
  public Parser<ForwardMessageResponse> getParserForType() {
    return PARSER;
  }

  @Override
  public ForwardMessageResponse getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
