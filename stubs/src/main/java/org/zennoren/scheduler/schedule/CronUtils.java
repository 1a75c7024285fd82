// Stand-in for the host server's job scheduler: the server that loads the plug-ins is not part of this project.
package org.zennoren.scheduler.schedule;

import com.cronutils.model.CronType;
import com.cronutils.model.definition.CronDefinitionBuilder;
import com.cronutils.parser.CronParser;

/** Checks Quartz cron expressions, as CronJobSchedule runs them. */
public final class CronUtils {
    private static final CronParser PARSER = new CronParser(CronDefinitionBuilder.instanceDefinitionFor(CronType.QUARTZ));

    private CronUtils() {
    }

    /** Throws IllegalArgumentException, with what is wrong, when the expression is not a valid Quartz cron expression. */
    public static void validateExpression(String expression) {
        PARSER.parse(expression).validate();
    }
}
