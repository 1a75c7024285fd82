/*
 * Validates the delivery schedules of a report configuration, and ReportService.save turns any
 * error into an exception. The public validate walks each delivery configuration in list order and
 * passes its frequency name and frequency configuration to the private check. It returns at the
 * first error. The private check tests fields in a fixed order: the frequency type, then whether
 * the configuration is present, then the time, then the day field that the type needs. On failure
 * it returns a ValidationError whose message names the bad value.
 */
package org.zennoren.plugins.report.api;

import com.google.auto.value.AutoValue;

import java.time.DayOfWeek;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.zennoren.plugins.report.rest.requests.ReportFrequencyConfiguration;
import org.zennoren.plugins.report.rest.requests.DeliveryConfiguration;
import org.zennoren.plugins.report.rest.requests.FrequencyTypes;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Checks only the delivery schedules. An inactive delivery is accepted whatever it contains.
 * Returns the first error found, or empty if every schedule is valid.
 */
public class ReportValidator {
    /**
     * Shared formatter for 24-hour "HH:mm" times. Joda formatters are immutable, so one static
     * instance serves every call. For example "07:30" parses, while "noon" throws and is reported
     * as an invalid time.
     */
    private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormat.forPattern("HH:mm");

    public Optional<ValidationError> validate(ReportConfiguration configuration) {
        final ReportDelivery delivery = configuration.delivery();
        if (!delivery.active()) {
            return Optional.empty();
        }
        for (DeliveryConfiguration deliveryConfiguration : delivery.deliveryConfiguration()) {
            // The enum is passed by name, and a null frequency stays null, so the private check
            // reports a missing type and an unknown type through the same message.
            final Optional<ValidationError> error = validate(
                    deliveryConfiguration.frequency() == null ? null : deliveryConfiguration.frequency().name(),
                    deliveryConfiguration.frequencyConfiguration());
            if (error.isPresent()) {
                return error;
            }
        }
        return Optional.empty();
    }

    private Optional<ValidationError> validate(String frequency, ReportFrequencyConfiguration frequencyConfiguration) {
        final FrequencyTypes frequencyType;
        try {
            // requireNonNull turns a missing type into an exception so the catch below handles it,
            // and the message then reads "Invalid frequency type null". Matching ignores case, so
            // "weekly" becomes WEEKLY.
            Objects.requireNonNull(frequency);
            frequencyType = FrequencyTypes.valueOf(frequency.toUpperCase());
        } catch (Exception e) {
            return Optional.of(ValidationError.create("Invalid frequency type " + frequency));
        }

        // Checked after the type, so a bad type is reported ahead of a missing configuration.
        if (frequencyConfiguration == null) {
            return Optional.of(ValidationError.create("frequency_configuration cannot be null"));
        }

        final String time = frequencyConfiguration.time();
        try {
            Objects.requireNonNull(time);
            // Only the format is checked; the parsed value is discarded.
            TIME_FORMATTER.parseDateTime(time);
        } catch (Exception e) {
            return Optional.of(ValidationError.create("Invalid time " + time));
        }

        // Only WEEKLY and MONTHLY need a day field; every other type passes once the time is
        // valid.
        switch (frequencyType) {
            case WEEKLY:
                final String dow = frequencyConfiguration.dayOfWeek();
                try {
                    Objects.requireNonNull(dow);
                    // The value must be a full java.time.DayOfWeek name in any case: "Monday"
                    // passes, "Mon" fails.
                    DayOfWeek.valueOf(dow.toUpperCase(Locale.ROOT));
                } catch (Exception e) {
                    return Optional.of(ValidationError.create("Invalid day_of_week " + dow));
                }
                break;
            case MONTHLY:
                final String dayOfMonth = frequencyConfiguration.dayOfMonth();
                try {
                    Objects.requireNonNull(dayOfMonth);
                    final int dom = Integer.parseInt(dayOfMonth);
                    // The range ignores the month, so "31" passes for any month. "0" or "32" is
                    // thrown here and reported by the same catch as a non-number such as "first".
                    if (dom < 1 || dom > 31) {
                        throw new IllegalArgumentException();
                    }
                } catch (Exception e) {
                    return Optional.of(ValidationError.create("Invalid day_of_month " + dayOfMonth));
                }
                break;
            default:
                // nothing else to check
                break;
        }

        return Optional.empty();
    }

    @AutoValue
    public static abstract class ValidationError {
        public abstract String message();

        public static ValidationError create(String message) {
            return new org.zennoren.plugins.report.api.AutoValue_ReportValidator_ValidationError(message);
        }
    }
}
