/*
 * Checks a report's scheduling before ReportService writes it and returns the first problem as a
 * ValidationError, or an empty Optional when there is none. An inactive schedule passes without
 * any check. Otherwise the frequency name, the presence of frequency_configuration and the time
 * are checked in that order, followed by the rules of the chosen frequency.
 */
package org.zennoren.plugins.report.api;

import com.google.auto.value.AutoValue;

import java.time.DayOfWeek;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.ReportFrequencyConfiguration;
import org.zennoren.plugins.report.rest.requests.ReportScheduling;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class ReportValidator {
    /**
     * Pattern HH:mm on a 24-hour clock, shared by the time check and the hourly rule.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    public Optional<ValidationError> validate(ReportConfiguration configuration) {

        final ReportScheduling scheduling = configuration.scheduling();
        if (!scheduling.active()) {
            return Optional.empty();
        }

        final ReportScheduling.FrequencyTypes frequencyType;
        final String frequency = scheduling.frequency();
        try {
            // A null and an unknown name both land in the catch, since requireNonNull throws and
            // valueOf rejects unknown constants; for example, "weekly" becomes WEEKLY and passes.
            frequencyType = ReportScheduling.FrequencyTypes.valueOf(Objects.requireNonNull(frequency).toUpperCase());
        } catch (Exception e) {
            return Optional.of(ValidationError.create("Invalid frequency type " + frequency));
        }

        final ReportFrequencyConfiguration frequencyConfiguration = scheduling.frequencyConfiguration();
        if (frequencyConfiguration == null) {
            return Optional.of(ValidationError.create("frequency_configuration cannot be null"));
        }

        final String time = frequencyConfiguration.time();
        try {
            // The parsed value is discarded: this only rejects a null or malformed time, and the
            // HOURLY case parses the time again below.
            TIME_FORMATTER.parseDateTime(Objects.requireNonNull(time));
        } catch (Exception e) {
            return Optional.of(ValidationError.create("Invalid time " + time));
        }

        switch (frequencyType) {
            case HOURLY -> {
                final DateTime dateTime = TIME_FORMATTER.parseDateTime(time);
                // Hourly schedules use only the minute, so the hour must be 00: "00:15" passes and
                // "01:15" fails.
                if (dateTime.hourOfDay().get() != 0) {
                    return Optional.of(ValidationError.create(String.format(Locale.ROOT, "Invalid time %s, HOUR format requires only minutes", time)));
                }
            }
            case WEEKLY -> {
                final String dow = frequencyConfiguration.dayOfWeek();
                try {
                    // For example, "monday" becomes MONDAY and passes, while "Mon" or null fails.
                    DayOfWeek.valueOf(Objects.requireNonNull(dow).toUpperCase(Locale.ROOT));
                } catch (Exception e) {
                    return Optional.of(ValidationError.create("Invalid day_of_week " + dow));
                }
            }
            case MONTHLY -> {
                final String dayOfMonth = frequencyConfiguration.dayOfMonth();
                try {
                    final int dom = Integer.parseInt(Objects.requireNonNull(dayOfMonth));
                    // Any day from 1 to 31 passes regardless of month length, while "0", "32" or
                    // "abc" all reach the catch and get the same message.
                    if (dom < 1 || dom > 31) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e) {
                    return Optional.of(ValidationError.create("Invalid day_of_month " + dayOfMonth));
                }
            }
            // Other frequency types need nothing beyond the time check above.
            default -> {
            }
        }

        return Optional.empty();
    }

    @AutoValue
    public abstract static class ValidationError {

        public abstract String message();

        public static ValidationError create(String message) {
            return new AutoValue_ReportValidator_ValidationError(message);
        }
    }
}
