/*
 * Implements AlarmCallbackData as a plain holder. Builder collects the properties and checks for
 * required ones at each setter and again in build(), then calls the private constructor, whose
 * fields never change afterwards. Accessors hand back the stored references, and equals compares
 * property by property against any AlarmCallbackData. hashCode mixes the same properties in the
 * same order, so the two agree. toString prints every property, including the whole parameter map
 * and backlog.
 */
package org.zennoren.enterprise.integrations.alarmcallbacks.script;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

final class AutoValue_AlarmCallbackData extends AlarmCallbackData {

  /**
   * Required and non-null after build(); equals and hashCode call its methods without a null
   * check.
   */
  private final String streamId;

  private final String streamTitle;

  /**
   * May be null, like alertDescription, conditionDescription and conditionTitle; those four are
   * the only nullable references.
   */
  private final String streamDescription;

  private final String streamUrl;

  private final String alertDescription;

  private final DateTime alertTriggeredAt;

  private final String conditionId;

  private final String conditionDescription;

  private final String conditionTitle;

  private final String conditionType;

  private final int conditionGrace;

  /**
   * Kept as the caller's map: neither the builder nor the accessor copies it, so later changes to
   * that map show through this object and alter its hash.
   */
  private final Map<String, Object> conditionParameters;

  private final boolean conditionRepeatNotifications;

  /**
   * The same sharing as conditionParameters applies to this list and to the maps inside it.
   */
  private final List<Map<String, Object>> messageBacklog;

  private final int messageBacklogSize;

  /**
   * Private, so instances come only from Builder.build(), which has already rejected missing
   * required values; the constructor itself checks nothing.
   */
  private AutoValue_AlarmCallbackData(String streamId, String streamTitle, String streamDescription, String streamUrl, String alertDescription, DateTime alertTriggeredAt, String conditionId, String conditionDescription, String conditionTitle, String conditionType, int conditionGrace, Map<String, Object> conditionParameters, boolean conditionRepeatNotifications, List<Map<String, Object>> messageBacklog, int messageBacklogSize) {
    this.streamId = streamId;
    this.streamTitle = streamTitle;
    this.streamDescription = streamDescription;
    this.streamUrl = streamUrl;
    this.alertDescription = alertDescription;
    this.alertTriggeredAt = alertTriggeredAt;
    this.conditionId = conditionId;
    this.conditionDescription = conditionDescription;
    this.conditionTitle = conditionTitle;
    this.conditionType = conditionType;
    this.conditionGrace = conditionGrace;
    this.conditionParameters = conditionParameters;
    this.conditionRepeatNotifications = conditionRepeatNotifications;
    this.messageBacklog = messageBacklog;
    this.messageBacklogSize = messageBacklogSize;
  }

  /**
   * Each accessor returns its field directly, so every call sees the value fixed at construction.
   */
  @Override
  public String streamId() {
    return streamId;
  }

  @Override
  public String streamTitle() {
    return streamTitle;
  }

  @Override
  public String streamDescription() {
    return streamDescription;
  }

  @Override
  public String streamUrl() {
    return streamUrl;
  }

  @Override
  public String alertDescription() {
    return alertDescription;
  }

  @Override
  public DateTime alertTriggeredAt() {
    return alertTriggeredAt;
  }

  @Override
  public String conditionId() {
    return conditionId;
  }

  @Override
  public String conditionDescription() {
    return conditionDescription;
  }

  @Override
  public String conditionTitle() {
    return conditionTitle;
  }

  @Override
  public String conditionType() {
    return conditionType;
  }

  @Override
  public int conditionGrace() {
    return conditionGrace;
  }

  /**
   * Returns the stored map itself, not a copy or an unmodifiable view.
   */
  @Override
  public Map<String, Object> conditionParameters() {
    return conditionParameters;
  }

  @Override
  public boolean conditionRepeatNotifications() {
    return conditionRepeatNotifications;
  }

  @Override
  public List<Map<String, Object>> messageBacklog() {
    return messageBacklog;
  }

  @Override
  public int messageBacklogSize() {
    return messageBacklogSize;
  }

  @Override
  public String toString() {
    // Builds the text from each value's own toString, so a long backlog makes a long string;
    // nullable values print as "null".
    return "AlarmCallbackData{"
        + "streamId=" + streamId + ", "
        + "streamTitle=" + streamTitle + ", "
        + "streamDescription=" + streamDescription + ", "
        + "streamUrl=" + streamUrl + ", "
        + "alertDescription=" + alertDescription + ", "
        + "alertTriggeredAt=" + alertTriggeredAt + ", "
        + "conditionId=" + conditionId + ", "
        + "conditionDescription=" + conditionDescription + ", "
        + "conditionTitle=" + conditionTitle + ", "
        + "conditionType=" + conditionType + ", "
        + "conditionGrace=" + conditionGrace + ", "
        + "conditionParameters=" + conditionParameters + ", "
        + "conditionRepeatNotifications=" + conditionRepeatNotifications + ", "
        + "messageBacklog=" + messageBacklog + ", "
        + "messageBacklogSize=" + messageBacklogSize
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any AlarmCallbackData, not only this class, and reads the other side through its
    // accessors.
    if (o instanceof AlarmCallbackData) {
      AlarmCallbackData that = (AlarmCallbackData) o;
      // Required references use equals directly; the four nullable ones are tested for null first,
      // so two nulls match. Primitives compare with ==.
      return this.streamId.equals(that.streamId())
          && this.streamTitle.equals(that.streamTitle())
          && (this.streamDescription == null ? that.streamDescription() == null : this.streamDescription.equals(that.streamDescription()))
          && this.streamUrl.equals(that.streamUrl())
          && (this.alertDescription == null ? that.alertDescription() == null : this.alertDescription.equals(that.alertDescription()))
          && this.alertTriggeredAt.equals(that.alertTriggeredAt())
          && this.conditionId.equals(that.conditionId())
          && (this.conditionDescription == null ? that.conditionDescription() == null : this.conditionDescription.equals(that.conditionDescription()))
          && (this.conditionTitle == null ? that.conditionTitle() == null : this.conditionTitle.equals(that.conditionTitle()))
          && this.conditionType.equals(that.conditionType())
          && this.conditionGrace == that.conditionGrace()
          && this.conditionParameters.equals(that.conditionParameters())
          && this.conditionRepeatNotifications == that.conditionRepeatNotifications()
          && this.messageBacklog.equals(that.messageBacklog())
          && this.messageBacklogSize == that.messageBacklogSize();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1 and, for each property in declaration order, multiplies by 1000003 and XORs in
    // that property's hash, with null contributing 0. In the first step 1 × 1000003 = 1000003,
    // which is then XORed with streamId's hash. Later products leave the int range and wrap
    // around, as Java int arithmetic does.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= streamId.hashCode();
    h$ *= 1000003;
    h$ ^= streamTitle.hashCode();
    h$ *= 1000003;
    h$ ^= (streamDescription == null) ? 0 : streamDescription.hashCode();
    h$ *= 1000003;
    h$ ^= streamUrl.hashCode();
    h$ *= 1000003;
    h$ ^= (alertDescription == null) ? 0 : alertDescription.hashCode();
    h$ *= 1000003;
    h$ ^= alertTriggeredAt.hashCode();
    h$ *= 1000003;
    h$ ^= conditionId.hashCode();
    h$ *= 1000003;
    h$ ^= (conditionDescription == null) ? 0 : conditionDescription.hashCode();
    h$ *= 1000003;
    h$ ^= (conditionTitle == null) ? 0 : conditionTitle.hashCode();
    h$ *= 1000003;
    h$ ^= conditionType.hashCode();
    h$ *= 1000003;
    // An int property goes in as its own value; a grace of 5 XORs in 5.
    h$ ^= conditionGrace;
    h$ *= 1000003;
    h$ ^= conditionParameters.hashCode();
    h$ *= 1000003;
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    h$ ^= conditionRepeatNotifications ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= messageBacklog.hashCode();
    h$ *= 1000003;
    h$ ^= messageBacklogSize;
    return h$;
  }

  /**
   * Mutable and unsynchronized, so fill it from one thread and then call build(). It is not reset
   * by build(), so a second build() yields an equal object sharing the same map and list.
   */
  static final class Builder extends AlarmCallbackData.Builder {
    private String streamId;
    private String streamTitle;
    private String streamDescription;
    private String streamUrl;
    private String alertDescription;
    private DateTime alertTriggeredAt;
    private String conditionId;
    private String conditionDescription;
    private String conditionTitle;
    private String conditionType;
    /**
     * Boxed so that null can mean "never set": an int would default to 0, and build() could not
     * tell it was missing. The same holds for conditionRepeatNotifications and messageBacklogSize.
     */
    private Integer conditionGrace;
    private Map<String, Object> conditionParameters;
    private Boolean conditionRepeatNotifications;
    private List<Map<String, Object>> messageBacklog;
    private Integer messageBacklogSize;
    Builder() {
    }
    @Override
    public AlarmCallbackData.Builder streamId(String streamId) {
      // Required references fail fast here with a NullPointerException naming the property, before
      // build() is reached.
      if (streamId == null) {
        throw new NullPointerException("Null streamId");
      }
      this.streamId = streamId;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder streamTitle(String streamTitle) {
      if (streamTitle == null) {
        throw new NullPointerException("Null streamTitle");
      }
      this.streamTitle = streamTitle;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder streamDescription(String streamDescription) {
      // Nullable property: null is stored without complaint.
      this.streamDescription = streamDescription;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder streamUrl(String streamUrl) {
      if (streamUrl == null) {
        throw new NullPointerException("Null streamUrl");
      }
      this.streamUrl = streamUrl;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder alertDescription(String alertDescription) {
      this.alertDescription = alertDescription;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder alertTriggeredAt(DateTime alertTriggeredAt) {
      if (alertTriggeredAt == null) {
        throw new NullPointerException("Null alertTriggeredAt");
      }
      this.alertTriggeredAt = alertTriggeredAt;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionId(String conditionId) {
      if (conditionId == null) {
        throw new NullPointerException("Null conditionId");
      }
      this.conditionId = conditionId;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionDescription(String conditionDescription) {
      this.conditionDescription = conditionDescription;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionTitle(String conditionTitle) {
      this.conditionTitle = conditionTitle;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionType(String conditionType) {
      if (conditionType == null) {
        throw new NullPointerException("Null conditionType");
      }
      this.conditionType = conditionType;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionGrace(int conditionGrace) {
      // Autoboxed into the Integer field, which is all build() needs to count it as set.
      this.conditionGrace = conditionGrace;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionParameters(Map<String, Object> conditionParameters) {
      if (conditionParameters == null) {
        throw new NullPointerException("Null conditionParameters");
      }
      this.conditionParameters = conditionParameters;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder conditionRepeatNotifications(boolean conditionRepeatNotifications) {
      this.conditionRepeatNotifications = conditionRepeatNotifications;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder messageBacklog(List<Map<String, Object>> messageBacklog) {
      if (messageBacklog == null) {
        throw new NullPointerException("Null messageBacklog");
      }
      this.messageBacklog = messageBacklog;
      return this;
    }
    @Override
    public AlarmCallbackData.Builder messageBacklogSize(int messageBacklogSize) {
      this.messageBacklogSize = messageBacklogSize;
      return this;
    }
    @Override
    public AlarmCallbackData build() {
      // Collects the names of unset required properties, each with a leading space, and throws if
      // any were found. With streamId and conditionGrace unset, the message is "Missing required
      // properties: streamId conditionGrace".
      String missing = "";
      if (this.streamId == null) {
        missing += " streamId";
      }
      if (this.streamTitle == null) {
        missing += " streamTitle";
      }
      if (this.streamUrl == null) {
        missing += " streamUrl";
      }
      if (this.alertTriggeredAt == null) {
        missing += " alertTriggeredAt";
      }
      if (this.conditionId == null) {
        missing += " conditionId";
      }
      if (this.conditionType == null) {
        missing += " conditionType";
      }
      // The three boxed properties can only be missing by never being set, since their setters
      // take int or boolean.
      if (this.conditionGrace == null) {
        missing += " conditionGrace";
      }
      if (this.conditionParameters == null) {
        missing += " conditionParameters";
      }
      if (this.conditionRepeatNotifications == null) {
        missing += " conditionRepeatNotifications";
      }
      if (this.messageBacklog == null) {
        missing += " messageBacklog";
      }
      if (this.messageBacklogSize == null) {
        missing += " messageBacklogSize";
      }
      // Nullable properties are not checked, so leaving them unset gives null in the result.
      if (!missing.isEmpty()) {
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The boxed grace, flag and size unbox here; the checks above ensure none is null, so
      // unboxing cannot throw.
      return new AutoValue_AlarmCallbackData(this.streamId, this.streamTitle, this.streamDescription, this.streamUrl, this.alertDescription, this.alertTriggeredAt, this.conditionId, this.conditionDescription, this.conditionTitle, this.conditionType, this.conditionGrace, this.conditionParameters, this.conditionRepeatNotifications, this.messageBacklog, this.messageBacklogSize);
    }
  }
}
