/*
 * Immutable request to retrieve a list of data lake messages from an external data lake, with a
 * data lake id, the messages, an optional timeout, a type string and a table name. The nested
 * Builder gathers the values, and build() requires every value except timeout before it calls the
 * private constructor. Timeout alone may be null. For that reason equals, hashCode and the builder
 * treat it apart from the other four values, which always hold a value.
 */
package org.zennoren.plugins.datalake.externaldatalake.retrieval;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import javax.annotation.Nullable;

import org.zennoren.plugins.datalake.iceberg.query.request.DataLakeMessage;

final class AutoValue_ExternalDataLakeMultipleMessagesRetrievalRequest extends ExternalDataLakeMultipleMessagesRetrievalRequest {

  private final String dataLakeId;

  private final List<DataLakeMessage> messages;

  /**
   * The only nullable property; a null here means the caller set no timeout.
   */
  private final @Nullable Long timeout;

  private final String type;

  private final String table;

  private AutoValue_ExternalDataLakeMultipleMessagesRetrievalRequest(
      String dataLakeId,
      List<DataLakeMessage> messages,
      @Nullable Long timeout,
      String type,
      String table) {
    this.dataLakeId = dataLakeId;
    // The message list is stored as the builder received it, with no copy.
    this.messages = messages;
    this.timeout = timeout;
    this.type = type;
    this.table = table;
  }

  @JsonProperty("data_lake_id")
  @Override
  public String dataLakeId() {
    return dataLakeId;
  }

  @JsonProperty(value = "messages", required = true)
  @Override
  public List<DataLakeMessage> messages() {
    return messages;
  }

  /**
   * May return null, in which case the class-level NON_ABSENT setting leaves timeout out of the
   * JSON.
   */
  @JsonProperty("timeout")
  @Nullable
  @Override
  public Long timeout() {
    return timeout;
  }

  @JsonProperty("type")
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "table", required = true)
  @Override
  public String table() {
    return table;
  }

  @Override
  public String toString() {
    return "ExternalDataLakeMultipleMessagesRetrievalRequest{"
        + "dataLakeId=" + dataLakeId + ", "
        + "messages=" + messages + ", "
        + "timeout=" + timeout + ", "
        + "type=" + type + ", "
        + "table=" + table
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ExternalDataLakeMultipleMessagesRetrievalRequest) {
      ExternalDataLakeMultipleMessagesRetrievalRequest that = (ExternalDataLakeMultipleMessagesRetrievalRequest) o;
      return this.dataLakeId.equals(that.dataLakeId())
          && this.messages.equals(that.messages())
          && (this.timeout == null ? that.timeout() == null : this.timeout.equals(that.timeout()))
          && this.type.equals(that.type())
          && this.table.equals(that.table());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Uses the same multiply-by-1000003-then-XOR chain as the equals fields; a null timeout
    // contributes 0, so requests that differ only by null versus a timeout whose hash is 0
    // collide, which equals still tells apart.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dataLakeId.hashCode();
    h$ *= 1000003;
    h$ ^= messages.hashCode();
    h$ *= 1000003;
    h$ ^= (timeout == null) ? 0 : timeout.hashCode();
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= table.hashCode();
    return h$;
  }

  static final class Builder extends ExternalDataLakeMultipleMessagesRetrievalRequest.Builder {
    private @org.jspecify.annotations.Nullable String dataLakeId;
    private @org.jspecify.annotations.Nullable List<DataLakeMessage> messages;
    private Long timeout;
    private @org.jspecify.annotations.Nullable String type;
    private @org.jspecify.annotations.Nullable String table;
    Builder() {
    }
    @Override
    public ExternalDataLakeMultipleMessagesRetrievalRequest.Builder dataLakeId(String dataLakeId) {
      if (dataLakeId == null) {
        throw new NullPointerException("Null dataLakeId");
      }
      this.dataLakeId = dataLakeId;
      return this;
    }
    @Override
    public ExternalDataLakeMultipleMessagesRetrievalRequest.Builder messages(List<DataLakeMessage> messages) {
      if (messages == null) {
        throw new NullPointerException("Null messages");
      }
      this.messages = messages;
      return this;
    }
    /**
     * Unlike the other setters it accepts null, so a timeout set earlier can be cleared by passing
     * null.
     */
    @Override
    public ExternalDataLakeMultipleMessagesRetrievalRequest.Builder timeout(@Nullable Long timeout) {
      this.timeout = timeout;
      return this;
    }
    @Override
    public ExternalDataLakeMultipleMessagesRetrievalRequest.Builder type(String type) {
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public ExternalDataLakeMultipleMessagesRetrievalRequest.Builder table(String table) {
      if (table == null) {
        throw new NullPointerException("Null table");
      }
      this.table = table;
      return this;
    }
    @Override
    public ExternalDataLakeMultipleMessagesRetrievalRequest build() {
      // Timeout is absent from this check, so a builder with only dataLakeId, messages and table
      // set builds successfully, because create() presets type.
      if (this.dataLakeId == null
          || this.messages == null
          || this.type == null
          || this.table == null) {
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
        if (this.table == null) {
          missing.append(" table");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ExternalDataLakeMultipleMessagesRetrievalRequest(
          this.dataLakeId,
          this.messages,
          this.timeout,
          this.type,
          this.table);
    }
  }

}
