/*
 * Defines how an investigation summary is requested and the plain-text records that turn an
 * investigation's logs and events into prompt text. Investigation's toString prints every Log,
 * then a newline, then every Event, so a template that outputs the investigation lists logs before
 * events.
 */
package org.zennoren.plugins.securityapp.investigations;

import java.util.List;
import java.util.Map;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.securityapp.investigations.rest.InvestigationSummary;
import org.zennoren.plugins.securityapp.investigations.rest.SummaryRequestParameters;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public interface InvestigationSummaryService {
    InvestigationSummary getSummaryFor(String investigationId, SummaryRequestParameters summaryRequestParameters, Subject subject, SearchUser searchUser);

    record Log(String message, Map<String, Object> fields) {
        @Override
        public String toString() {
            // The fields follow the message and a blank line, one "key: value" pair per line; an
            // empty field map leaves the header with nothing after it.
            return "Message: \n" +
                    message() +
                    "\n\n split into the following fields: " +
                    String.join("\n", fields().entrySet().stream().map(entry -> entry.getKey() + ": " + entry.getValue()).toList());
        }
    }

    record Event(String title, String description, DateTime timestamp) {
        /**
         * Full ISO 8601 date-time with milliseconds and zone offset, shared by every event.
         */
        static final DateTimeFormatter fmt = ISODateTimeFormat.dateTime();

        public String toString() {
            return "The event " + title() + " described by " + description() + " occurred at " + timestamp().toString(fmt);
        }
    }

    record Investigation(List<Log> logs, List<Event> events) {
        @Override
        public String toString() {
            // With no logs and no events the result is just the single separating newline.
            return String.join("\n", logs().stream().map(Log::toString).toList()) +
                    "\n" +
                    String.join("\n", events().stream().map(Event::toString).toList());
        }
    }
}
