/*
 * A flat summary of a report for list and detail responses. create copies the id, text fields,
 * delivery, time zone and creation time from a stored configuration. It adds the last generation
 * time, owner and status looked up elsewhere, and the widget count.
 */
package org.zennoren.plugins.report.api;

import java.util.Optional;

import org.zennoren.plugins.report.history.ReportStatus;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public record ReportSummaryDTO(String id,
                               String title,
                               String subtitle,
                               String description,
                               ReportDelivery delivery,
                               Optional<DateTimeZone> timezone,
                               DateTime createdAt,
                               DateTime lastGeneratedAt,
                               String owner,
                               String ownerFullName,
                               ReportStatus status,
                               Integer widgetCount) {
  public static final String FIELD_LAST_UPDATED_AT = "last_generated_at";
  public static final String FIELD_OWNER = "owner";
  public static final String FIELD_OWNER_FULL_NAME = "owner_full_name";
  public static final String FIELD_STATUS = "status";

  /**
   * owner supplies both the owner id and the full name. lastGeneratedAt and status may be null
   * when no history exists. widgetCount is widgets().size(), so widgets() must not be null.
   */
  public static ReportSummaryDTO create(ReportConfiguration rc, DateTime lastGeneratedAt, ReportServiceImpl.UserName owner, ReportStatus status) {
    return new ReportSummaryDTO(rc.id(), rc.title(), rc.subtitle(), rc.description(), rc.delivery(), rc.timezone(),
            rc.createdAt(), lastGeneratedAt, owner.id(), owner.fullName(), status, rc.widgets().size());
  }
}
