// Stand-in for the host server's legacy alert conditions: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.alarms;

import org.graylog2.plugin.MessageSummary;
import org.joda.time.DateTime;

import java.util.List;
import java.util.Map;

/** A legacy stream alert condition. */
public interface AlertCondition {
    String getId();

    String getDescription();

    String getTitle();

    String getType();

    int getGrace();

    Map<String, Object> getParameters();

    boolean shouldRepeatNotifications();

    /** How many matching messages an alert carries. */
    int getBacklog();

    /** The outcome of checking a condition. */
    interface CheckResult {
        boolean isTriggered();

        String getResultDescription();

        AlertCondition getTriggeredCondition();

        DateTime getTriggeredAt();

        List<MessageSummary> getMatchingMessages();
    }
}
