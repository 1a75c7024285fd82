/*
 * Immutable value for a request to retrieve a list of data lake messages from one stream, with an
 * optional timeout. Its Builder gathers the values; dataLakeId, messages, type and streamId must
 * be non-null, while timeout may stay null. build() refuses to create an instance until the four
 * required values are set, and equals and hashCode treat a null timeout as a value of its own.
 * Jackson writes instances through the annotated accessors using names such as stream_id and
 * timeout.
 */
package org.zennoren.plugins.datalake.iceberg.retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;

final class AutoValue_InternalDataLakeMultipleMessagesRetrievalRequest extends InternalDataLakeMultipleMessagesRetrievalRequest {

  private final String dataLakeId;

  private final List<DataLakeMessage> messages;

  /**
   * The one optional property: it stays null when the builder's timeout setter is never called or
   * is given null.
   */
  @Nullable
  private final Long timeout;

  private final String type;

  private final String streamId;

  /**
   * Private; reached only through Builder.build(), which guarantees that every field other than
   * timeout is non-null.
   */
  private AutoValue_InternalDataLakeMultipleMessagesRetrievalRequest(
      String dataLakeId,
      List<DataLakeMessage> messages,
      @Nullable Long timeout,
      String type,
      String streamId) {
    this.dataLakeId = dataLakeId;
    // The list is kept as passed, without a copy, so its order and contents are whatever the
    // caller supplied.
    this.messages = messages;
    this.timeout = timeout;
    this.type = type;
    this.streamId = streamId;
  }

  @JsonProperty(value = "data_lake_id")
  @Override
  public String dataLakeId() {
    return dataLakeId;
  }

  /**
   * Marked required, so Jackson treats a missing messages property as an error; list equality
   * later depends on element order.
   */
  @JsonProperty(value = "messages", required = true)
  @Override
  public List<DataLakeMessage> messages() {
    return messages;
  }

  @JsonProperty(value = "timeout")
  @Nullable
  @Override
  public Long timeout() {
    return timeout;
  }

  @JsonProperty(value = "type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "stream_id", required = true)
  @Override
  public String streamId() {
    return streamId;
  }

  @Override
  public String toString() {
    return "InternalDataLakeMultipleMessagesRetrievalRequest{"
        + "dataLakeId=" + dataLakeId + ", "
        + "messages=" + messages + ", "
        + "timeout=" + timeout + ", "
        + "type=" + type + ", "
        + "streamId=" + streamId
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof InternalDataLakeMultipleMessagesRetrievalRequest) {
      InternalDataLakeMultipleMessagesRetrievalRequest that = (InternalDataLakeMultipleMessagesRetrievalRequest) o;
      // Timeout is compared null-safely: two requests both lacking a timeout are equal, while one
      // with a timeout never equals one without.
      return this.dataLakeId.equals(that.dataLakeId())
          && this.messages.equals(that.messages())
          && (this.timeout == null ? that.timeout() == null : this.timeout.equals(that.timeout()))
          && this.type.equals(that.type())
          && this.streamId.equals(that.streamId());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Same multiply-by-1000003-then-XOR scheme as the bulk request, with 0 standing in for a null
    // timeout so the method cannot throw.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= this.dataLakeId.hashCode();
    h$ *= 1000003;
    h$ ^= this.messages.hashCode();
    h$ *= 1000003;
    h$ ^= (this.timeout == null) ? 0 : this.timeout.hashCode();
    h$ *= 1000003;
    h$ ^= this.type.hashCode();
    h$ *= 1000003;
    h$ ^= this.streamId.hashCode();
    return h$;
  }

  static final class Builder extends InternalDataLakeMultipleMessagesRetrievalRequest.Builder {
    private @org.jspecify.annotations.Nullable String dataLakeId;
    private @org.jspecify.annotations.Nullable List<DataLakeMessage> messages;
    /**
     * Unlike the other slots it is not checked anywhere, so leaving it null is a valid final
     * state.
     */
    private Long timeout;
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String streamId;
    @Override
    public InternalDataLakeMultipleMessagesRetrievalRequest.Builder dataLakeId(String dataLakeId) {
      if (dataLakeId == null) {
        throw new NullPointerException("Null dataLakeId");
      }
      this.dataLakeId = dataLakeId;
      return this;
    }
    @Override
    public InternalDataLakeMultipleMessagesRetrievalRequest.Builder messages(List<DataLakeMessage> messages) {
      if (messages == null) {
        throw new NullPointerException("Null messages");
      }
      this.messages = messages;
      return this;
    }
    /**
     * No null check: passing null clears a previously set timeout instead of throwing.
     */
    @Override
    public InternalDataLakeMultipleMessagesRetrievalRequest.Builder timeout(Long timeout) {
      this.timeout = timeout;
      return this;
    }
    @Override
    public InternalDataLakeMultipleMessagesRetrievalRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public InternalDataLakeMultipleMessagesRetrievalRequest.Builder streamId(String streamId) {
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }
    @Override
    public InternalDataLakeMultipleMessagesRetrievalRequest build() {
      // timeout is left out of this check on purpose of the type's contract, being the only
      // nullable property.
      if (this.dataLakeId == null
          || this.messages == null
          || this.type == null
          || this.streamId == null) {
        // For a builder where only messages was set, the message is "Missing required properties:
        // dataLakeId type streamId", since type is preset only when the builder comes from
        // create().
        StringBuilder missing = new StringBuilder();
        if (this.dataLakeId == null) {
          missing.append(" dataLakeId");
        }
        if (this.messages == null) {
          missing.append(" messages");
        }
        if (this.type == null) {
          missing.append(" type");
        }
        if (this.streamId == null) {
          missing.append(" streamId");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_InternalDataLakeMultipleMessagesRetrievalRequest(
          this.dataLakeId,
          this.messages,
          this.timeout,
          this.type,
          this.streamId);
    }
  }

}
