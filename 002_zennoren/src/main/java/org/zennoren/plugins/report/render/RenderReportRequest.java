/*
 * Holds what one report run needs: the loaded configuration, recipient email addresses, an
 * optional absolute time range, the trigger time and the owner's user name. `Factory` builds it
 * from a report id. It loads the configuration, resolves user receivers to email addresses through
 * `UserService`, turns any supplied time range into an absolute one, and takes the owner from
 * `ReportService`, falling back to the plugin's configured user.
 */
package org.zennoren.plugins.report.render;

import com.google.common.collect.ImmutableSet;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.graylog2.database.NotFoundException;
import org.graylog2.plugin.database.users.User;
import org.graylog2.plugin.indexer.searches.timeranges.AbsoluteRange;
import org.graylog2.plugin.indexer.searches.timeranges.RelativeRange;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.shared.users.UserService;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class encapsulating a report configuration and information about the recipients
 * of the generated report.
 */
public record RenderReportRequest(ReportConfiguration report,
                                  Set<String> recipients,
                                  Optional<AbsoluteRange> timeRange,
                                  DateTime triggeredAt,
                                  String user) {

    public String reportId() {
        return report().id();
    }

    /**
     * Every public `create` overload funnels into the four-argument `create`, which does all
     * loading and resolution.
     */
    public static class Factory {

        private static final Logger LOG = LoggerFactory.getLogger(Factory.class);

        private final ReportService reportService;

        private final UserService userService;

        /**
         * Fallback owner name, read from the plugin configuration, for reports whose owner
         * `ReportService` cannot supply.
         */
        private final String reportingUser;

        @Inject
        public Factory(final ReportService reportService,
                       final UserService userService,
                       final ReportPluginConfiguration pluginConfiguration) {
            this.reportService = reportService;
            this.userService = userService;
            this.reportingUser = pluginConfiguration.getUser();
        }

        public RenderReportRequest create(final String reportId) throws NotFoundException {
            return create(reportId, Optional.empty());
        }

        /**
         * Stamps the trigger time as the current UTC instant and adds no extra generated-for user.
         */
        public RenderReportRequest create(final String reportId, final Optional<TimeRange> timeRange) throws NotFoundException {
            return create(reportId, timeRange, DateTime.now(DateTimeZone.UTC), Optional.empty());
        }

        /**
         * The given user only adds that user's email to the recipients. The request's `user` field
         * is still the report owner from `getOwner`.
         */
        public RenderReportRequest create(final String reportId, final Optional<TimeRange> timeRange, final String user) throws NotFoundException {
            return create(reportId, timeRange, DateTime.now(DateTimeZone.UTC), Optional.of(user));
        }

        public RenderReportRequest create(final String reportId, final String user) throws NotFoundException {
            return create(reportId, Optional.empty(), DateTime.now(DateTimeZone.UTC), Optional.of(user));
        }

        /**
         * Returns the owner's user name when `ReportService` knows one, else the configured
         * reporting user.
         */
        protected String getOwner(final String reportId) {
            return reportService.getOwner(reportId)
                    .map(User::getName)
                    .orElse(reportingUser);
        }

        public RenderReportRequest create(final String reportId, final Optional<TimeRange> timeRange, final DateTime triggeredAt, final Optional<String> reportGeneratedFor) throws NotFoundException {
            // `ReportService.load` signals an unknown id with null, which becomes a checked
            // `NotFoundException` here.
            final ReportConfiguration report = Optional.ofNullable(reportService.load(reportId)).orElseThrow(() -> new NotFoundException("Report with id <" + reportId + "> does not exist."));

            // Recipients are resolved now, so later changes to users' email addresses do not
            // affect this request.
            final Set<String> recipients = loadRecipients(report.delivery().userReceivers(), report.delivery().emailReceivers(), reportGeneratedFor);

            // An unsupported range type throws `IllegalStateException` out of `map`, so `create`
            // fails unchecked in that case.
            final Optional<AbsoluteRange> absoluteRange = timeRange.map(this::createAbsoluteRange);

            // The `user` field is filled with the owner, not with the generated-for user.
            return new RenderReportRequest(report, recipients, absoluteRange, triggeredAt, getOwner(reportId));
        }

        /**
         * A relative range is turned into fixed from/to bounds here, at request creation, by
         * reading its current from and to values.
         */
        private AbsoluteRange createAbsoluteRange(final TimeRange timeRange) {
            if (timeRange instanceof AbsoluteRange absoluteRange) {
                return absoluteRange;
            } else if (timeRange instanceof RelativeRange relativeRange) {
                return AbsoluteRange.builder()
                        .from(relativeRange.getFrom())
                        .to(relativeRange.getTo())
                        .build();
            } else {
                throw new IllegalStateException("Invalid time range configured for report: " + timeRange);
            }
        }

        /**
         * Users without a loadable record or email contribute nothing, so they are silently left
         * out of the recipients.
         */
        private List<String> loadUserReceivers(final List<String> userReceivers) {
            return userReceivers.stream()
                    .flatMap(username -> getEmailFor(username).stream())
                    .toList();
        }

        /**
         * Direct email receivers come first, then resolved user receivers, then the generated-for
         * user. `ImmutableSet` keeps the first position of each address and drops repeats, so an
         * address listed directly and also belonging to a user receiver appears once.
         */
        private Set<String> loadRecipients(final List<String> userRecipients, final List<String> emailRecipients, final Optional<String> reportGeneratedFor) {
            ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder()
                    .addAll(emailRecipients)
                    .addAll(loadUserReceivers(userRecipients));

            reportGeneratedFor.flatMap(this::getEmailFor).ifPresent(builder::add);

            return builder.build();
        }

        /**
         * A null user or a null email gives an empty `Optional`. Any exception from the lookup is
         * logged and also gives empty, so one bad user cannot fail the whole request.
         */
        private Optional<String> getEmailFor(final String userName) {
            try {
                return Optional.ofNullable(userService.load(userName))
                        .map(User::getEmail);
            } catch (Exception ex) {
                LOG.error("Couldn't load user for report reception: ", ex);
                return Optional.empty();
            }
        }
    }
}
