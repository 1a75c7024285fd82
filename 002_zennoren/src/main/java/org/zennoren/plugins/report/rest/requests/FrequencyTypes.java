/*
 * Builds a Quartz cron schedule from a report delivery frequency. Each constant holds a function
 * from ReportFrequencyConfiguration to Cron, and toCron only applies it. The static helpers read
 * the time, weekday and day of month, reject missing values with IllegalArgumentException, and
 * split the time string on colons. Every schedule fixes the second and minute and leaves month and
 * year open. Exactly one of day of month or day of week is a question mark, as Quartz requires.
 */
package org.zennoren.plugins.report.rest.requests;

import com.cronutils.builder.CronBuilder;
import com.cronutils.mapper.ConstantsMapper;
import com.cronutils.model.Cron;
import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.common.base.Preconditions;

import java.time.DayOfWeek;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

import org.graylog2.shared.utilities.StringUtils;

import static com.cronutils.model.field.expression.FieldExpressionFactory.always;
import static com.cronutils.model.field.expression.FieldExpressionFactory.on;
import static com.cronutils.model.field.expression.FieldExpressionFactory.questionMark;

public enum FrequencyTypes {
    /**
     * Only minute and second come from the time, so "00:15" gives "0 15 * * * ? *"; any hour part
     * of the string is ignored.
     */
    HOURLY(config -> {
        final String time = getSchedulerTime(config);
        return CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                .withSecond(on(getSecond(time)))
                .withMinute(on(getMinute(time)))
                .withHour(always())
                .withDoM(always())
                .withMonth(always())
                .withDoW(questionMark())
                .withYear(always())
                .instance();
    }),
    /**
     * "08:30" gives second 0, minute 30 and hour 8, so "0 30 8 * * ? *".
     */
    DAILY(config -> {
        final String time = getSchedulerTime(config);
        return CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                .withSecond(on(getSecond(time)))
                .withMinute(on(getMinute(time)))
                .withHour(on(getHourOfDayTime(time)))
                .withDoM(always())
                .withMonth(always())
                .withDoW(questionMark())
                .withYear(always())
                .instance();
    }),
    /**
     * Day of month becomes the question mark and day of week carries the Quartz weekday, so
     * "08:30" with "friday" gives "0 30 8 ? * 6 *".
     */
    WEEKLY(config -> {
        final String time = getSchedulerTime(config);
        return CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                .withSecond(on(getSecond(time)))
                .withMinute(on(getMinute(time)))
                .withHour(on(getHourOfDayTime(time)))
                .withDoM(questionMark())
                .withMonth(always())
                .withDoW(on(getSchedulerDayOfWeek(config)))
                .withYear(always())
                .instance();
    }),
    /**
     * Day of week becomes the question mark, so "08:30" with day_of_month "15" gives "0 30 8 15 *
     * ? *".
     */
    MONTHLY(config -> {
        final String time = getSchedulerTime(config);
        return CronBuilder.cron(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ))
                .withSecond(on(getSecond(time)))
                .withMinute(on(getMinute(time)))
                .withHour(on(getHourOfDayTime(time)))
                .withDoM(on(getSchedulerDayOfMonth(config)))
                .withMonth(always())
                .withDoW(questionMark())
                .withYear(always())
                .instance();
    });

    private final Function<ReportFrequencyConfiguration, Cron> converter;

    FrequencyTypes(Function<ReportFrequencyConfiguration, Cron> converter) {
        this.converter = converter;
    }

    /**
     * A null key yields null rather than an error. Any other key is passed through
     * StringUtils.toUpperCase and then Enum.valueOf, which throws IllegalArgumentException when no
     * constant matches.
     */
    @JsonCreator
    public static FrequencyTypes fromString(String key) {
        return Optional.ofNullable(key).map(StringUtils::toUpperCase).map(FrequencyTypes::valueOf).orElse(null);
    }

    /**
     * Converts the given configuration to a Cron schedule.
     *
     * @param schedulerConfig the configuration of the frequency, as received in the request.
     * @return the cron schedule, that matches the frequency configuration.
     */
    public Cron toCron(ReportFrequencyConfiguration schedulerConfig) {
        return converter.apply(schedulerConfig);
    }

    /**
     * "15" becomes 15. Null or empty fails the precondition with IllegalArgumentException, and
     * non-numeric text makes parseInt throw NumberFormatException.
     */
    private static int getSchedulerDayOfMonth(ReportFrequencyConfiguration schedulerConfig) {
        Preconditions.checkNotNull(schedulerConfig);
        final String day = schedulerConfig.dayOfMonth();
        Preconditions.checkArgument(day != null && !day.isEmpty(),
                "Scheduler configuration is incomplete.");
        return Integer.parseInt(day);
    }

    /**
     * Takes the full English weekday name in any case; an abbreviation such as "fri" makes valueOf
     * throw IllegalArgumentException.
     */
    private static int getSchedulerDayOfWeek(ReportFrequencyConfiguration schedulerConfig) {
        Preconditions.checkNotNull(schedulerConfig);
        final String day = schedulerConfig.dayOfWeek();
        Preconditions.checkArgument(day != null && !day.isEmpty(),
                "Scheduler configuration is incomplete.");
        // Locale.ROOT keeps the upper-casing independent of the server locale. FRIDAY has the
        // value 5 here, which the mapping below turns into Quartz 6.
        final int dayOfWeek = DayOfWeek.valueOf(day.toUpperCase(Locale.ROOT)).getValue();
        // Java numbers weekdays starting with Monday, Quartz starting with Sunday; map the Java value to Quartz.
        return ConstantsMapper.weekDayMapping(ConstantsMapper.JAVA8, ConstantsMapper.QUARTZ_WEEK_DAY, dayOfWeek);
    }

    private static String getSchedulerTime(ReportFrequencyConfiguration schedulerConfig) {
        Preconditions.checkNotNull(schedulerConfig);
        final String time = schedulerConfig.time();
        Preconditions.checkArgument(time != null && !time.isEmpty(),
                "Scheduler configuration is incomplete.");
        return time;
    }

    /**
     * Accepts two or three colon-separated parts and returns the first, so "08:30:45" gives 8,
     * while "0830" throws.
     */
    private static int getHourOfDayTime(String dayTime) {
        String[] timeTerms = dayTime.split(":");
        if (timeTerms.length < 2 || timeTerms.length > 3) {
            throw new IllegalArgumentException("Daytime should be stored as hh:mm");
        }
        return Integer.parseInt(timeTerms[0]);
    }

    /**
     * Uses the same part-count rule as the hour and returns the second part, so "08:30" gives 30.
     */
    private static int getMinute(String dayTime) {
        String[] timeTerms = dayTime.split(":");
        if (timeTerms.length < 2 || timeTerms.length > 3) {
            throw new IllegalArgumentException("Minute should be stored as 00:mm");
        }
        return Integer.parseInt(timeTerms[1]);
    }

    /**
     * Seconds are optional: only a three-part string contributes its third part, so "08:30:45"
     * gives 45. "08:30", or even a malformed string, gives 0, and rejection is left to the minute
     * helper that each constant calls next.
     */
    private static int getSecond(String dayTime) {
        String[] timeTerms = dayTime.split(":");
        if (timeTerms.length == 3) {
            return Integer.parseInt(timeTerms[2]);
        }
        return 0;
    }
}
