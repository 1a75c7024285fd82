/*
 * Immutable value for a header badge, holding optional text, a required colour and an enabled
 * flag, which Jackson writes under the snake_case names on the accessors. Equality and hashing
 * cover all three fields.
 */
package org.zennoren.plugins.customization;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

final class AutoValue_HeaderBadge extends HeaderBadge {

  private final @Nullable String badgeText;

  private final String badgeColor;

  private final boolean badgeEnable;

  AutoValue_HeaderBadge(
      @Nullable String badgeText,
      String badgeColor,
      boolean badgeEnable) {
    this.badgeText = badgeText;
    // Only the colour is checked, because equals and hashCode call badgeColor methods directly and
    // would throw on null, while badgeText is handled as nullable in both.
    if (badgeColor == null) {
      throw new NullPointerException("Null badgeColor");
    }
    this.badgeColor = badgeColor;
    this.badgeEnable = badgeEnable;
  }

  @JsonProperty("badge_text")
  @Override
  public @Nullable String badgeText() {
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
  public boolean equals(@org.jspecify.annotations.Nullable Object o) {
    if (o == this) {
      return true;
    }
    // The comparison reads the other side through its accessors, so any HeaderBadge with the same
    // three values is equal to this one.
    if (o instanceof HeaderBadge that) {
      return (this.badgeText == null ? that.badgeText() == null : this.badgeText.equals(that.badgeText()))
          && this.badgeColor.equals(that.badgeColor())
          && this.badgeEnable == that.badgeEnable();
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in after multiplying by 1000003, so field order matters; the flag
    // contributes 1231 for true and 1237 for false, the same values Boolean.hashCode uses.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (badgeText == null) ? 0 : this.badgeText.hashCode();
    h$ *= 1000003;
    h$ ^= this.badgeColor.hashCode();
    h$ *= 1000003;
    h$ ^= this.badgeEnable ? 1231 : 1237;
    return h$;
  }

}
