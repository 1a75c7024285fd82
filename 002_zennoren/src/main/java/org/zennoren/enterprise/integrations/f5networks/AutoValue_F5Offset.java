/*
 * Concrete immutable implementation of F5Offset, pairing a required type string with eleven
 * optional Joda DateTime values. Instances come only from the nested Builder: its setters store
 * values, and build() checks that type was set and passes all twelve values to the private
 * constructor. Accessors return the stored fields and carry snake_case @JsonProperty names for
 * JSON serialization. equals and hashCode cover all twelve fields and treat two nulls as equal, so
 * instances compare by value as map keys or set members.
 */
package org.zennoren.enterprise.integrations.f5networks;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

import org.joda.time.DateTime;

final class AutoValue_F5Offset extends F5Offset {

  /**
   * type is the only field that is never null, because the Builder rejects null in its setter and
   * refuses to build without it. That is why equals and hashCode call methods on it without a null
   * check.
   */
  private final String type;

  private final @Nullable DateTime gtmTime;

  private final @Nullable DateTime ltmTime;

  private final @Nullable DateTime daemonTime;

  private final @Nullable DateTime kernelTime;

  private final @Nullable DateTime mailTime;

  private final @Nullable DateTime messagesTime;

  private final @Nullable DateTime securityTime;

  private final @Nullable DateTime tmmTime;

  private final @Nullable DateTime userTime;

  private final @Nullable DateTime auditTime;

  private final @Nullable DateTime webuiTime;

  /**
   * Private, so the only caller is Builder.build(). Arguments are stored as given with no further
   * checks; Joda DateTime is immutable, so sharing the references is enough.
   */
  private AutoValue_F5Offset(
      String type,
      @Nullable DateTime gtmTime,
      @Nullable DateTime ltmTime,
      @Nullable DateTime daemonTime,
      @Nullable DateTime kernelTime,
      @Nullable DateTime mailTime,
      @Nullable DateTime messagesTime,
      @Nullable DateTime securityTime,
      @Nullable DateTime tmmTime,
      @Nullable DateTime userTime,
      @Nullable DateTime auditTime,
      @Nullable DateTime webuiTime) {
    this.type = type;
    this.gtmTime = gtmTime;
    this.ltmTime = ltmTime;
    this.daemonTime = daemonTime;
    this.kernelTime = kernelTime;
    this.mailTime = mailTime;
    this.messagesTime = messagesTime;
    this.securityTime = securityTime;
    this.tmmTime = tmmTime;
    this.userTime = userTime;
    this.auditTime = auditTime;
    this.webuiTime = webuiTime;
  }

  /**
   * With no name given, Jackson takes the property name from the method, so it appears as "type"
   * beside the snake_case time keys.
   */
  @JsonProperty
  @Override
  public String type() {
    return type;
  }

  @JsonProperty(value = "gtm_time")
  @Override
  public @Nullable DateTime gtmTime() {
    return gtmTime;
  }

  @JsonProperty(value = "ltm_time")
  @Override
  public @Nullable DateTime ltmTime() {
    return ltmTime;
  }

  @JsonProperty(value = "daemon_time")
  @Override
  public @Nullable DateTime daemonTime() {
    return daemonTime;
  }

  @JsonProperty(value = "kernel_time")
  @Override
  public @Nullable DateTime kernelTime() {
    return kernelTime;
  }

  @JsonProperty(value = "mail_time")
  @Override
  public @Nullable DateTime mailTime() {
    return mailTime;
  }

  /**
   * The JSON key is the singular "message_time" while the accessor and builder use messagesTime,
   * so code that matches on the key must use the singular form.
   */
  @JsonProperty(value = "message_time")
  @Override
  public @Nullable DateTime messagesTime() {
    return messagesTime;
  }

  @JsonProperty(value = "security_time")
  @Override
  public @Nullable DateTime securityTime() {
    return securityTime;
  }

  @JsonProperty(value = "tmm_time")
  @Override
  public @Nullable DateTime tmmTime() {
    return tmmTime;
  }

  @JsonProperty(value = "user_time")
  @Override
  public @Nullable DateTime userTime() {
    return userTime;
  }

  @JsonProperty(value = "audit_time")
  @Override
  public @Nullable DateTime auditTime() {
    return auditTime;
  }

  @JsonProperty(value = "webui_time")
  @Override
  public @Nullable DateTime webuiTime() {
    return webuiTime;
  }

  /**
   * Uses the Java property names, not the JSON keys, and prints unset times as "null", as in
   * F5Offset{type=x, gtmTime=null, ...}.
   */
  @Override
  public String toString() {
    return "F5Offset{"
        + "type=" + type
        + ", "
        + "gtmTime=" + gtmTime
        + ", "
        + "ltmTime=" + ltmTime
        + ", "
        + "daemonTime=" + daemonTime
        + ", "
        + "kernelTime=" + kernelTime
        + ", "
        + "mailTime=" + mailTime
        + ", "
        + "messagesTime=" + messagesTime
        + ", "
        + "securityTime=" + securityTime
        + ", "
        + "tmmTime=" + tmmTime
        + ", "
        + "userTime=" + userTime
        + ", "
        + "auditTime=" + auditTime
        + ", "
        + "webuiTime=" + webuiTime
        + "}";
  }

  /**
   * Accepts any F5Offset and compares through its accessors, so another implementation with the
   * same values is equal too. Null and non-F5Offset arguments fail the instanceof check and give
   * false. Each time field matches when both sides are null or DateTime.equals holds. Joda's
   * DateTime.equals also compares chronology and zone, so the same instant in two zones is not
   * equal.
   */
  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof F5Offset) {
      F5Offset that = (F5Offset) o;
      return (this.type.equals(that.type()))
           && ((this.gtmTime == null) ? (that.gtmTime() == null) : this.gtmTime.equals(that.gtmTime()))
           && ((this.ltmTime == null) ? (that.ltmTime() == null) : this.ltmTime.equals(that.ltmTime()))
           && ((this.daemonTime == null) ? (that.daemonTime() == null) : this.daemonTime.equals(that.daemonTime()))
           && ((this.kernelTime == null) ? (that.kernelTime() == null) : this.kernelTime.equals(that.kernelTime()))
           && ((this.mailTime == null) ? (that.mailTime() == null) : this.mailTime.equals(that.mailTime()))
           && ((this.messagesTime == null) ? (that.messagesTime() == null) : this.messagesTime.equals(that.messagesTime()))
           && ((this.securityTime == null) ? (that.securityTime() == null) : this.securityTime.equals(that.securityTime()))
           && ((this.tmmTime == null) ? (that.tmmTime() == null) : this.tmmTime.equals(that.tmmTime()))
           && ((this.userTime == null) ? (that.userTime() == null) : this.userTime.equals(that.userTime()))
           && ((this.auditTime == null) ? (that.auditTime() == null) : this.auditTime.equals(that.auditTime()))
           && ((this.webuiTime == null) ? (that.webuiTime() == null) : this.webuiTime.equals(that.webuiTime()));
    }
    return false;
  }

  /**
   * Starts at 1, then for each field in declaration order multiplies by 1000003 and XORs in the
   * field's hash, using 0 for null; int overflow wraps silently. With only type set to a string
   * whose hash is 5, the first step gives 1000003 ^ 5 = 1000006. Each later null field then just
   * multiplies by 1000003.
   */
  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= type.hashCode();
    h$ *= 1000003;
    h$ ^= (gtmTime == null) ? 0 : gtmTime.hashCode();
    h$ *= 1000003;
    h$ ^= (ltmTime == null) ? 0 : ltmTime.hashCode();
    h$ *= 1000003;
    h$ ^= (daemonTime == null) ? 0 : daemonTime.hashCode();
    h$ *= 1000003;
    h$ ^= (kernelTime == null) ? 0 : kernelTime.hashCode();
    h$ *= 1000003;
    h$ ^= (mailTime == null) ? 0 : mailTime.hashCode();
    h$ *= 1000003;
    h$ ^= (messagesTime == null) ? 0 : messagesTime.hashCode();
    h$ *= 1000003;
    h$ ^= (securityTime == null) ? 0 : securityTime.hashCode();
    h$ *= 1000003;
    h$ ^= (tmmTime == null) ? 0 : tmmTime.hashCode();
    h$ *= 1000003;
    h$ ^= (userTime == null) ? 0 : userTime.hashCode();
    h$ *= 1000003;
    h$ ^= (auditTime == null) ? 0 : auditTime.hashCode();
    h$ *= 1000003;
    h$ ^= (webuiTime == null) ? 0 : webuiTime.hashCode();
    return h$;
  }

  /**
   * Every setter returns this for chaining and may be called more than once, the last value
   * winning. The eleven time fields start null, so any left unset stay null in the built object.
   */
  static final class Builder extends F5Offset.Builder {
    private @org.jspecify.annotations.Nullable String type;
    private DateTime gtmTime;
    private DateTime ltmTime;
    private DateTime daemonTime;
    private DateTime kernelTime;
    private DateTime mailTime;
    private DateTime messagesTime;
    private DateTime securityTime;
    private DateTime tmmTime;
    private DateTime userTime;
    private DateTime auditTime;
    private DateTime webuiTime;
    @Override
    public F5Offset.Builder type(String type) {
      // Rejects null at once with NullPointerException, so a bad value surfaces at the call that
      // set it rather than later at build().
      if (type == null) {
        throw new NullPointerException("Null type");
      }
      this.type = type;
      return this;
    }
    @Override
    public F5Offset.Builder gtmTime(@Nullable DateTime gtmTime) {
      this.gtmTime = gtmTime;
      return this;
    }
    @Override
    public F5Offset.Builder ltmTime(@Nullable DateTime ltmTime) {
      this.ltmTime = ltmTime;
      return this;
    }
    @Override
    public F5Offset.Builder daemonTime(@Nullable DateTime daemonTime) {
      this.daemonTime = daemonTime;
      return this;
    }
    @Override
    public F5Offset.Builder kernelTime(@Nullable DateTime kernelTime) {
      this.kernelTime = kernelTime;
      return this;
    }
    @Override
    public F5Offset.Builder mailTime(@Nullable DateTime mailTime) {
      this.mailTime = mailTime;
      return this;
    }
    @Override
    public F5Offset.Builder messagesTime(@Nullable DateTime messagesTime) {
      this.messagesTime = messagesTime;
      return this;
    }
    @Override
    public F5Offset.Builder securityTime(@Nullable DateTime securityTime) {
      this.securityTime = securityTime;
      return this;
    }
    @Override
    public F5Offset.Builder tmmTime(@Nullable DateTime tmmTime) {
      this.tmmTime = tmmTime;
      return this;
    }
    @Override
    public F5Offset.Builder userTime(@Nullable DateTime userTime) {
      this.userTime = userTime;
      return this;
    }
    @Override
    public F5Offset.Builder auditTime(@Nullable DateTime auditTime) {
      this.auditTime = auditTime;
      return this;
    }
    @Override
    public F5Offset.Builder webuiTime(@Nullable DateTime webuiTime) {
      this.webuiTime = webuiTime;
      return this;
    }
    @Override
    public F5Offset build() {
      // Reached only when type() was never called, since the setter already refuses null. The
      // message then reads "Missing required properties: type". Calling build() twice yields two
      // separate but equal instances built from the same values.
      if (this.type == null) {
        String missing = " type";
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      return new AutoValue_F5Offset(
          this.type,
          this.gtmTime,
          this.ltmTime,
          this.daemonTime,
          this.kernelTime,
          this.mailTime,
          this.messagesTime,
          this.securityTime,
          this.tmmTime,
          this.userTime,
          this.auditTime,
          this.webuiTime);
    }
  }

}
