/*
 * Immutable snapshot of one input's state on one forwarder: its current IOState type, its metrics,
 * an optional state message and an optional requested state. Instances are built by the nested
 * Builder, either empty or seeded from an existing value through toBuilder(), then changed via
 * setters and finished with build(). inputId, forwarderId, state and metrics must be set before
 * build(). stateMessage may stay null and requestedState defaults to Optional.empty(), so equals
 * and hashCode treat only stateMessage as possibly null.
 */
package org.zennoren.plugins.forwarder.db.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import org.zennoren.plugins.forwarder.db.model.metrics.MetricDto;
import org.graylog2.plugin.IOState;
import org.mongojack.ObjectId;

final class AutoValue_ForwarderInputStateDto extends ForwarderInputStateDto {

  private final String inputId;

  private final String forwarderId;

  private final IOState.Type state;

  /**
   * Stored as handed in; neither this class nor its builder copies the set, so later changes to
   * that set show through metrics(), equals and hashCode.
   */
  private final Set<MetricDto> metrics;

  /**
   * The only nullable field: an absent message is null rather than an empty Optional, unlike
   * requestedState.
   */
  private final @Nullable String stateMessage;

  private final Optional<IOState.Type> requestedState;

  private AutoValue_ForwarderInputStateDto(
      String inputId,
      String forwarderId,
      IOState.Type state,
      Set<MetricDto> metrics,
      @Nullable String stateMessage,
      Optional<IOState.Type> requestedState) {
    this.inputId = inputId;
    this.forwarderId = forwarderId;
    this.state = state;
    this.metrics = metrics;
    this.stateMessage = stateMessage;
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

  @JsonProperty("state")
  @Override
  public IOState.Type state() {
    return state;
  }

  @JsonProperty("metrics")
  @Override
  public Set<MetricDto> metrics() {
    return metrics;
  }

  @JsonProperty("state_message")
  @Override
  public @Nullable String stateMessage() {
    return stateMessage;
  }

  @JsonProperty("requested_state")
  @Override
  public Optional<IOState.Type> requestedState() {
    return requestedState;
  }

  @Override
  public String toString() {
    return "ForwarderInputStateDto{"
        + "inputId=" + inputId + ", "
        + "forwarderId=" + forwarderId + ", "
        + "state=" + state + ", "
        + "metrics=" + metrics + ", "
        + "stateMessage=" + stateMessage + ", "
        + "requestedState=" + requestedState
        + "}";
  }

  @Override
  public boolean equals(@Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof ForwarderInputStateDto) {
      ForwarderInputStateDto that = (ForwarderInputStateDto) o;
      return this.inputId.equals(that.inputId())
          && this.forwarderId.equals(that.forwarderId())
          && this.state.equals(that.state())
          && this.metrics.equals(that.metrics())
          && (this.stateMessage == null ? that.stateMessage() == null : this.stateMessage.equals(that.stateMessage()))
          && this.requestedState.equals(that.requestedState());
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= inputId.hashCode();
    h$ *= 1000003;
    h$ ^= forwarderId.hashCode();
    h$ *= 1000003;
    h$ ^= state.hashCode();
    h$ *= 1000003;
    h$ ^= metrics.hashCode();
    h$ *= 1000003;
    // A null stateMessage folds in as 0, matching the null handling in equals.
    h$ ^= (stateMessage == null) ? 0 : stateMessage.hashCode();
    h$ *= 1000003;
    h$ ^= requestedState.hashCode();
    return h$;
  }

  /**
   * Returns a new builder preloaded with this value's six properties, so a caller can change one,
   * e.g. state, and build() a fresh instance without altering this one.
   */
  @Override
  public ForwarderInputStateDto.Builder toBuilder() {
    return new AutoValue_ForwarderInputStateDto.Builder(this);
  }

  static final class Builder extends ForwarderInputStateDto.Builder {
    private String inputId;
    private String forwarderId;
    private IOState.Type state;
    private Set<MetricDto> metrics;
    private String stateMessage;
    /**
     * Defaults to empty so a builder that never calls requestedState(...) still builds; the four
     * required fields and stateMessage start null.
     */
    private Optional<IOState.Type> requestedState = Optional.empty();
    Builder() {
    }
    /**
     * Copies references, not contents, from the source; the metrics set is the same instance the
     * source returns.
     */
    Builder(ForwarderInputStateDto source) {
      this.inputId = source.inputId();
      this.forwarderId = source.forwarderId();
      this.state = source.state();
      this.metrics = source.metrics();
      this.stateMessage = source.stateMessage();
      this.requestedState = source.requestedState();
    }
    @Override
    public ForwarderInputStateDto.Builder inputId(String inputId) {
      if (inputId == null) {
        throw new NullPointerException("Null inputId");
      }
      this.inputId = inputId;
      return this;
    }
    @Override
    public ForwarderInputStateDto.Builder forwarderId(String forwarderId) {
      if (forwarderId == null) {
        throw new NullPointerException("Null forwarderId");
      }
      this.forwarderId = forwarderId;
      return this;
    }
    @Override
    public ForwarderInputStateDto.Builder state(IOState.Type state) {
      if (state == null) {
        throw new NullPointerException("Null state");
      }
      this.state = state;
      return this;
    }
    @Override
    public ForwarderInputStateDto.Builder metrics(Set<MetricDto> metrics) {
      if (metrics == null) {
        throw new NullPointerException("Null metrics");
      }
      this.metrics = metrics;
      return this;
    }
    @Override
    public ForwarderInputStateDto.Builder stateMessage(@Nullable String stateMessage) {
      this.stateMessage = stateMessage;
      return this;
    }
    /**
     * There is no explicit null check here, unlike the other required setters, but Optional.of
     * throws NullPointerException on null, so a null argument still fails at this call.
     */
    @Override
    public ForwarderInputStateDto.Builder requestedState(IOState.Type requestedState) {
      this.requestedState = Optional.of(requestedState);
      return this;
    }
    /**
     * requestedState and stateMessage are not checked: one defaults to empty and the other may be
     * null. E.g. a builder with only inputId and state set fails with "Missing required
     * properties: forwarderId metrics".
     */
    @Override
    public ForwarderInputStateDto build() {
      if (this.inputId == null
          || this.forwarderId == null
          || this.state == null
          || this.metrics == null) {
        StringBuilder missing = new StringBuilder();
        if (this.inputId == null) {
          missing.append(" inputId");
        }
        if (this.forwarderId == null) {
          missing.append(" forwarderId");
        }
        if (this.state == null) {
          missing.append(" state");
        }
        if (this.metrics == null) {
          missing.append(" metrics");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_ForwarderInputStateDto(
          this.inputId,
          this.forwarderId,
          this.state,
          this.metrics,
          this.stateMessage,
          this.requestedState);
    }
  }

}
