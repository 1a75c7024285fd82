/*
 * Holds the immutable values of a ForwardedMessage, plus a builder that checks the required
 * properties before creating one. Builder setters store each value and reject null for the
 * required object properties. build() either passes all six values to the private constructor or
 * throws with a list of what is missing. The getters carry the same JSON property names as the
 * abstract class, so Jackson writes these fields under those keys. equals and hashCode use every
 * field, so two messages are equal only when all six values match.
 */
package org.zennoren.forwarder.grpc;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Optional;

import org.joda.time.DateTime;
import org.jspecify.annotations.Nullable;

final class AutoValue_ForwardedMessage extends ForwardedMessage {

  private final String message;

  private final String source;

  private final DateTime timestamp;

  /**
   * Holds an empty Optional rather than null when no receive time was given; the builder starts it
   * at Optional.empty().
   */
  private final Optional<DateTime> receiveTimestamp;

  private final int sequenceNr;

  private final Map<String, Object> additionalFields;

  private AutoValue_ForwardedMessage(
      String message,
      String source,
      DateTime timestamp,
      Optional<DateTime> receiveTimestamp,
      int sequenceNr,
      Map<String, Object> additionalFields) {
    this.message = message;
    this.source = source;
    this.timestamp = timestamp;
    this.receiveTimestamp = receiveTimestamp;
    this.sequenceNr = sequenceNr;
    this.additionalFields = additionalFields;
  }

  @JsonProperty(FIELD_MESSAGE)
  @Override
  public String message() {
    return message;
  }

  @JsonProperty(FIELD_SOURCE)
  @Override
  public String source() {
    return source;
  }

  @JsonProperty(FIELD_TIMESTAMP)
  @Override
  public DateTime timestamp() {
    return timestamp;
  }

  @JsonProperty(FIELD_RECEIVE_TIMESTAMP)
  @Override
  public Optional<DateTime> receiveTimestamp() {
    return receiveTimestamp;
  }

  @JsonProperty(FIELD_SEQUENCE_NR)
  @Override
  public int sequenceNr() {
    return sequenceNr;
  }

  @JsonProperty(FIELD_ADDITIONAL_FIELDS)
  @Override
  public Map<String, Object> additionalFields() {
    return additionalFields;
  }

  @Override
  public String toString() {
    return "ForwardedMessage{"
        + "message=" + message + ", "
        + "source=" + source + ", "
        + "timestamp=" + timestamp + ", "
        + "receiveTimestamp=" + receiveTimestamp + ", "
        + "sequenceNr=" + sequenceNr + ", "
        + "additionalFields=" + additionalFields
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ForwardedMessage, not only this class, and reads the other side through its
    // accessors.
    if (o instanceof ForwardedMessage) {
      ForwardedMessage that = (ForwardedMessage) o;
      return this.message.equals(that.message())
          && this.source.equals(that.source())
          && this.timestamp.equals(that.timestamp())
          && this.receiveTimestamp.equals(that.receiveTimestamp())
          && this.sequenceNr == that.sequenceNr()
          && this.additionalFields.equals(that.additionalFields());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds in each field in order: multiply by the prime 1000003, then XOR the field's hash.
    // sequenceNr is XORed as its plain int value. Reordering these steps changes the hash but not
    // equality.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= message.hashCode();
    h$ *= 1000003;
    h$ ^= source.hashCode();
    h$ *= 1000003;
    h$ ^= timestamp.hashCode();
    h$ *= 1000003;
    h$ ^= receiveTimestamp.hashCode();
    h$ *= 1000003;
    h$ ^= sequenceNr;
    h$ *= 1000003;
    h$ ^= additionalFields.hashCode();
    return h$;
  }

  static final class Builder extends ForwardedMessage.Builder {
    private @Nullable String message;
    private @Nullable String source;
    private @Nullable DateTime timestamp;
    /**
     * Not required by build(); a null passed to receiveTimestamp becomes Optional.empty().
     */
    private Optional<DateTime> receiveTimestamp = Optional.empty();
    private int sequenceNr;
    private @Nullable Map<String, Object> additionalFields;
    /**
     * Bit 1 records whether sequenceNr was set, since a primitive int has no null to mark it as
     * unset.
     */
    private byte set$0;
    Builder() {
    }
    @Override
    public ForwardedMessage.Builder message(String message) {
      if (message == null) {
        throw new NullPointerException("Null message");
      }
      this.message = message;
      return this;
    }
    @Override
    public ForwardedMessage.Builder source(String source) {
      if (source == null) {
        throw new NullPointerException("Null source");
      }
      this.source = source;
      return this;
    }
    @Override
    public ForwardedMessage.Builder timestamp(DateTime timestamp) {
      if (timestamp == null) {
        throw new NullPointerException("Null timestamp");
      }
      this.timestamp = timestamp;
      return this;
    }
    @Override
    public ForwardedMessage.Builder receiveTimestamp(@javax.annotation.Nullable DateTime receiveTimestamp) {
      // Wraps the value so callers may pass null for an unknown receive time.
      this.receiveTimestamp = Optional.ofNullable(receiveTimestamp);
      return this;
    }
    @Override
    public ForwardedMessage.Builder sequenceNr(int sequenceNr) {
      this.sequenceNr = sequenceNr;
      set$0 |= (byte) 1;
      return this;
    }
    @Override
    public ForwardedMessage.Builder additionalFields(Map<String, Object> additionalFields) {
      if (additionalFields == null) {
        throw new NullPointerException("Null additionalFields");
      }
      this.additionalFields = additionalFields;
      return this;
    }
    @Override
    public ForwardedMessage build() {
      // All four object fields must be non-null and the sequenceNr bit must be set;
      // receiveTimestamp is never checked.
      if (set$0 == 1
          && message != null
          && source != null
          && timestamp != null
          && additionalFields != null) {
        return new AutoValue_ForwardedMessage(
            this.message,
            this.source,
            this.timestamp,
            this.receiveTimestamp,
            this.sequenceNr,
            this.additionalFields);
      }
      // Names every missing property, each preceded by a space. For example, with only source and
      // additionalFields unset, the exception reads "Missing required properties: source
      // additionalFields".
      StringBuilder missing = new StringBuilder();
      if (message == null) {
        missing.append(" message");
      }
      if (source == null) {
        missing.append(" source");
      }
      if (timestamp == null) {
        missing.append(" timestamp");
      }
      if ((set$0 & 1) == 0) {
        missing.append(" sequenceNr");
      }
      if (additionalFields == null) {
        missing.append(" additionalFields");
      }
      throw new IllegalStateException("Missing required properties:" + missing);
    }
  }

}
