/*
 * Immutable value holding a request to move one input on one forwarder into a requested IOState
 * type. Instances come only from the nested Builder, whose setters reject null and whose build()
 * refuses to finish until all three properties are set. Because of that, every accessor, equals
 * and hashCode can dereference fields without null checks. Jackson annotations on the accessors
 * give the snake_case JSON names, and the two ids are marked as Mongo ObjectIds.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.graylog2.plugin.IOState;
import org.jspecify.annotations.Nullable;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderInputStateChangeRequestDto extends ForwarderInputStateChangeRequestDto {

  private final String inputId;

  private final String forwarderId;

  private final IOState.Type requestedState;

  /**
   * Private, so the only path to an instance is Builder.build(), which has already checked that
   * all three values are non-null.
   */
  private AutoValue_ForwarderInputStateChangeRequestDto(
      String inputId,
      String forwarderId,
      IOState.Type requestedState) {
    this.inputId = inputId;
    this.forwarderId = forwarderId;
    this.requestedState = requestedState;
  }

  @JsonProperty("input_id")
  @ObjectId
  @Override
  public String inputId() {
    return inputId;
  }

  @JsonProperty("forwarder_id")
  @ObjectId
  @Override
  public String forwarderId() {
    return forwarderId;
  }

  @JsonProperty("requested_state")
  @Override
  public IOState.Type requestedState() {
    return requestedState;
  }

  @Override
  public String toString() {
    return "ForwarderInputStateChangeRequestDto{"
        + "inputId=" + inputId + ", "
        + "forwarderId=" + forwarderId + ", "
        + "requestedState=" + requestedState
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any ForwarderInputStateChangeRequestDto, not just this class, and reads the other
    // side through its accessors, so equality rests on the three values alone.
    if (o instanceof ForwarderInputStateChangeRequestDto) {
      ForwarderInputStateChangeRequestDto that = (ForwarderInputStateChangeRequestDto) o;
      return this.inputId.equals(that.inputId())
          && this.forwarderId.equals(that.forwarderId())
          && this.requestedState.equals(that.requestedState());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field folds in as h = (h * 1000003) ^ fieldHash; e.g. starting from 1, a first field
    // hash of 5 gives 1000003 ^ 5 = 1000006. It uses the same three fields as equals, and int
    // overflow simply wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= forwarderId.hashCode();
    h$ *= 1000003;
    h$ ^= requestedState.hashCode();
    return h$;
  }

  static final class Builder extends ForwarderInputStateChangeRequestDto.Builder {
    private String inputId;
    private String forwarderId;
    private IOState.Type requestedState;
    Builder() {
    }
    @Override
    public ForwarderInputStateChangeRequestDto.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public ForwarderInputStateChangeRequestDto.Builder forwarderId(String forwarderId) {
      if (forwarderId == null) {
        throw new NullPointerException("Null forwarderId");
      }
      this.forwarderId = forwarderId;
      return this;
    }
    @Override
    public ForwarderInputStateChangeRequestDto.Builder requestedState(IOState.Type requestedState) {
      if (requestedState == null) {
        throw new NullPointerException("Null requestedState");
      }
      this.requestedState = requestedState;
      return this;
    }
    @Override
    public ForwarderInputStateChangeRequestDto build() {
      // Collects every unset property before failing, so with only forwarderId set the message
      // reads "Missing required properties: inputId requestedState".
      if (this.inputId == null
          || this.forwarderId == null
          || this.requestedState == null) {
        StringBuilder missing = new StringBuilder();
        if (this.inputId == null) {
          missing.append(" inputId");
        }
        if (this.forwarderId == null) {
          missing.append(" forwarderId");
        }
        if (this.requestedState == null) {
          missing.append(" requestedState");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ForwarderInputStateChangeRequestDto(
          this.inputId,
          this.forwarderId,
          this.requestedState);
    }
  }

}
