package org.zennoren.plugins.customization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.auto.value.AutoValue;

import javax.annotation.Nullable;

/**
 * The badge shown in the header of the web interface: an optional text, its colour and whether it
 * is shown.
 */
@AutoValue
@JsonAutoDetect
public abstract class HeaderBadge {
    @JsonProperty("badge_text")
    @Nullable
    public abstract String badgeText();

    @JsonProperty("badge_color")
    public abstract String badgeColor();

    @JsonProperty("badge_enable")
    public abstract boolean badgeEnable();

    @JsonCreator
    public static HeaderBadge create(@JsonProperty("badge_text") @Nullable String badgeText,
                                     @JsonProperty("badge_color") String badgeColor,
                                     @JsonProperty("badge_enable") boolean badgeEnable) {
        return new AutoValue_HeaderBadge(badgeText, badgeColor, badgeEnable);
    }
}
