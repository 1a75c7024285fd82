// Stand-in for the host server's settings converters: the server that loads the plug-ins is not part of this project.
package org.graylog2.configuration.converters;

import com.github.joschi.jadconfig.Converter;
import com.github.joschi.jadconfig.ParameterException;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads a duration setting such as "500ms", "30s", "15m", "12h" or "7d" (or ISO-8601, "PT1H"). */
public class JavaDurationConverter implements Converter<Duration> {
    private static final Pattern PATTERN = Pattern.compile("^\\s*(\\d+)\\s*(ms|s|m|h|d)\\s*$");

    @Override
    public Duration convertFrom(String value) {
        if (value == null) {
            throw new ParameterException("Couldn't convert value \"null\" to Duration.");
        }
        final Matcher matcher = PATTERN.matcher(value.toLowerCase(Locale.ROOT));
        if (matcher.matches()) {
            final long amount = Long.parseLong(matcher.group(1));
            return switch (matcher.group(2)) {
                case "ms" -> Duration.ofMillis(amount);
                case "s" -> Duration.ofSeconds(amount);
                case "m" -> Duration.ofMinutes(amount);
                case "h" -> Duration.ofHours(amount);
                default -> Duration.ofDays(amount);
            };
        }
        try {
            return Duration.parse(value.trim());
        } catch (RuntimeException e) {
            throw new ParameterException("Couldn't convert value \"" + value + "\" to Duration.", e);
        }
    }

    @Override
    public String convertTo(Duration value) {
        if (value == null) {
            throw new ParameterException("Couldn't convert \"null\" to String.");
        }
        return value.toMillis() + "ms";
    }
}
