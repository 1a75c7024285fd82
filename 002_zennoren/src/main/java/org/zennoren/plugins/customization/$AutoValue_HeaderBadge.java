/*
 * Holds an immutable header badge made of optional text, a required color and an enabled flag,
 * exposed to Jackson under snake_case JSON keys, with value-based equality, hashing and a readable
 * string form.
 */
package org.zennoren.plugins.customization;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Extension of {@link HeaderBadge} created by AutoValue.
 */
abstract class $AutoValue_HeaderBadge extends HeaderBadge {

  private final String badgeText;

  private final String badgeColor;

  private final boolean badgeEnable;

  $AutoValue_HeaderBadge(
      @Nullable String badgeText,
      String badgeColor,
      boolean badgeEnable) {
    this.badgeText = badgeText;
    // A null color fails construction here, so equals and hashCode can use it unchecked, while
    // badgeText may stay null.
    if (badgeColor == null) {
      throw new NullPointerException("Null badgeColor");
    }
    this.badgeColor = badgeColor;
    this.badgeEnable = badgeEnable;
  }

  @JsonProperty("badge_text")
  @Override
  @Nullable
  public String badgeText() {
    return badgeText;
  }

  @JsonProperty("badge_color")
  @Override
  public String badgeColor() {
    return badgeColor;
  }

  @JsonProperty("badge_enable")
  @Override
  public boolean badgeEnable() {
    return badgeEnable;
  }

  @Override
  public String toString() {
    return "HeaderBadge{"
        + "badgeText=" + badgeText + ", "
        + "badgeColor=" + badgeColor + ", "
        + "badgeEnable=" + badgeEnable
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any HeaderBadge and reads its accessors, so another implementation holding equal
    // values counts as equal.
    if (o instanceof HeaderBadge) {
      HeaderBadge that = (HeaderBadge) o;
      return (this.badgeText == null ? that.badgeText() == null : this.badgeText.equals(that.badgeText()))
          && this.badgeColor.equals(that.badgeColor())
          && this.badgeEnable == that.badgeEnable();
    }
    return false;
  }

  @Override
  public int hashCode() {
    int h$ = 1;
    h$ *= 1000003;
    // Null text adds 0; the boolean adds 1231 or 1237 as Boolean.hashCode does.
    h$ ^= (badgeText == null) ? 0 : badgeText.hashCode();
    h$ *= 1000003;
    h$ ^= badgeColor.hashCode();
    h$ *= 1000003;
    h$ ^= badgeEnable ? 1231 : 1237;
    return h$;
  }
}
