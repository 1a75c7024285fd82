/*
 * Holds one notification's settings as an immutable value: four optional strings and five
 * booleans. Instances come only from the nested Builder, whose build() checks that every boolean
 * setter was called and then passes all nine values to the private constructor. The getters carry
 * the JSON names Jackson writes. equals, hashCode and toString cover all nine values, so two
 * instances with the same settings compare and hash alike.
 */
package org.zennoren.plugins.customization.storage;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_CustomNotificationDetails extends CustomNotificationDetails {

  /**
   * Title, the two messages and variant may be null, because the builder does not require them, so
   * readers must handle null.
   */
  @Nullable
  private final String title;

  @Nullable
  private final String shortMessage;

  @Nullable
  private final String longMessage;

  /**
   * The five booleans are primitives, so an unset one would silently read false; the builder's
   * bitmask refuses to build in that case.
   */
  private final boolean isActive;

  private final boolean isDismissible;

  private final boolean atLogin;

  private final boolean isGlobal;

  @Nullable
  private final String variant;

  private final boolean hiddenTitle;

  private AutoValue_CustomNotificationDetails(
      @Nullable String title,
      @Nullable String shortMessage,
      @Nullable String longMessage,
      boolean isActive,
      boolean isDismissible,
      boolean atLogin,
      boolean isGlobal,
      @Nullable String variant,
      boolean hiddenTitle) {
    this.title = title;
    this.shortMessage = shortMessage;
    this.longMessage = longMessage;
    this.isActive = isActive;
    this.isDismissible = isDismissible;
    this.atLogin = atLogin;
    this.isGlobal = isGlobal;
    this.variant = variant;
    this.hiddenTitle = hiddenTitle;
  }

  @JsonProperty("title")
  @Nullable
  @Override
  public String title() {
    return title;
  }

  @JsonProperty("shortMessage")
  @Nullable
  @Override
  public String shortMessage() {
    return shortMessage;
  }

  @JsonProperty("longMessage")
  @Nullable
  @Override
  public String longMessage() {
    return longMessage;
  }

  @JsonProperty("isActive")
  @Override
  public boolean isActive() {
    return isActive;
  }

  @JsonProperty("isDismissible")
  @Override
  public boolean isDismissible() {
    return isDismissible;
  }

  @JsonProperty("atLogin")
  @Override
  public boolean atLogin() {
    return atLogin;
  }

  @JsonProperty("isGlobal")
  @Override
  public boolean isGlobal() {
    return isGlobal;
  }

  @JsonProperty("variant")
  @Nullable
  @Override
  public String variant() {
    return variant;
  }

  @JsonProperty("hiddenTitle")
  @Override
  public boolean hiddenTitle() {
    return hiddenTitle;
  }

  @Override
  public String toString() {
    return "CustomNotificationDetails{"
        + "title=" + title
        + ", shortMessage=" + shortMessage
        + ", longMessage=" + longMessage
        + ", isActive=" + isActive
        + ", isDismissible=" + isDismissible
        + ", atLogin=" + atLogin
        + ", isGlobal=" + isGlobal
        + ", variant=" + variant
        + ", hiddenTitle=" + hiddenTitle
        + "}";
  }

  @Override
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any CustomNotificationDetails, not just this class, and reads the other side through
    // its accessors. Strings are compared null-safely, so two nulls count as equal.
    if (o instanceof CustomNotificationDetails that) {
      return (this.title == null ? that.title() == null : this.title.equals(that.title()))
          && (this.shortMessage == null ? that.shortMessage() == null : this.shortMessage.equals(that.shortMessage()))
          && (this.longMessage == null ? that.longMessage() == null : this.longMessage.equals(that.longMessage()))
          && this.isActive == that.isActive()
          && this.isDismissible == that.isDismissible()
          && this.atLogin == that.atLogin()
          && this.isGlobal == that.isGlobal()
          && (this.variant == null ? that.variant() == null : this.variant.equals(that.variant()))
          && this.hiddenTitle == that.hiddenTitle();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Folds each value into the hash in declaration order: multiply by 1000003, then XOR that
    // value's hash, with null counting as 0. Booleans use 1231 for true and 1237 for false, the
    // values Boolean.hashCode returns, so the hash depends on exactly the values equals compares.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (title == null) ? 0 : title.hashCode();
    h$ *= 1000003;
    h$ ^= (shortMessage == null) ? 0 : shortMessage.hashCode();
    h$ *= 1000003;
    h$ ^= (longMessage == null) ? 0 : longMessage.hashCode();
    h$ *= 1000003;
    h$ ^= isActive ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isDismissible ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= atLogin ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= isGlobal ? 1231 : 1237;
    h$ *= 1000003;
    h$ ^= (variant == null) ? 0 : variant.hashCode();
    h$ *= 1000003;
    h$ ^= hiddenTitle ? 1231 : 1237;
    return h$;
  }

  /**
   * Collects values until build(). The string setters are optional, and any that are skipped leave
   * their field null.
   */
  static final class Builder extends CustomNotificationDetails.Builder {
    private String title;
    private String shortMessage;
    private String longMessage;
    private boolean isActive;
    private boolean isDismissible;
    private boolean atLogin;
    private boolean isGlobal;
    private String variant;
    private boolean hiddenTitle;
    /**
     * Bitmask of which boolean setters were called: isActive 1, isDismissible 2, atLogin 4,
     * isGlobal 8, hiddenTitle 16. Bits are only ever set, so calling a setter twice keeps the last
     * value and the bit.
     */
    private byte set$0;

    @Override
    public CustomNotificationDetails.Builder title(String title) {
      this.title = title;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder shortMessage(String shortMessage) {
      this.shortMessage = shortMessage;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder longMessage(String longMessage) {
      this.longMessage = longMessage;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder isActive(boolean isActive) {
      this.isActive = isActive;
      set$0 |= (byte) 1;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder isDismissible(boolean isDismissible) {
      this.isDismissible = isDismissible;
      set$0 |= (byte) 2;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder atLogin(boolean atLogin) {
      this.atLogin = atLogin;
      set$0 |= (byte) 4;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder isGlobal(boolean isGlobal) {
      this.isGlobal = isGlobal;
      set$0 |= (byte) 8;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder variant(String variant) {
      this.variant = variant;
      return this;
    }

    @Override
    public CustomNotificationDetails.Builder hiddenTitle(boolean hiddenTitle) {
      this.hiddenTitle = hiddenTitle;
      set$0 |= (byte) 16;
      return this;
    }

    @Override
    public CustomNotificationDetails build() {
      // 31 means all five bits are set. For example, after only isActive and atLogin, set$0 is 1|4
      // = 5. The checks below then append isDismissible, isGlobal and hiddenTitle, and the message
      // reads "Missing required properties: isDismissible isGlobal hiddenTitle".
      if (set$0 != 31) {
        StringBuilder missing = new StringBuilder();
        if ((set$0 & 1) == 0) {
          missing.append(" isActive");
        }
        if ((set$0 & 2) == 0) {
          missing.append(" isDismissible");
        }
        if ((set$0 & 4) == 0) {
          missing.append(" atLogin");
        }
        if ((set$0 & 8) == 0) {
          missing.append(" isGlobal");
        }
        if ((set$0 & 16) == 0) {
          missing.append(" hiddenTitle");
        }
        throw new IllegalStateException("Missing required properties:" + missing);
      }
      // The builder's values are copied into a new instance, so later setter calls on this builder
      // don't change objects already built.
      return new AutoValue_CustomNotificationDetails(
          this.title,
          this.shortMessage,
          this.longMessage,
          this.isActive,
          this.isDismissible,
          this.atLogin,
          this.isGlobal,
          this.variant,
          this.hiddenTitle);
    }
  }

}
