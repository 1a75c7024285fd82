/*
 * Declares the contract for storing, finding, deleting and emailing report configurations, and for
 * resolving the dashboard widgets a report refers to. Writes come in plain and SearchUser-aware
 * forms; lookups run by id, dashboard, widget or paged query. WidgetDetailsResponse bundles widget
 * details with their search ids and parameters for JSON output.
 */
package org.zennoren.plugins.report.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Optional;

import org.bson.conversions.Bson;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.activation.DataSource;
import javax.mail.SendFailedException;

import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;

public interface ReportService {
    /**
     * Takes a predicate over ViewDTO so the caller decides which views may be used; may throw
     * NotFoundException.
     */
    ReportConfiguration synchronizeConfiguration(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws NotFoundException;

    /**
     * One save form takes an owner User along with the configuration; the other takes the
     * configuration alone.
     */
    ReportConfiguration save(ReportConfiguration configuration, User owner);

    ReportConfiguration save(ReportConfiguration configuration);

    ReportConfiguration load(String id);

    List<ReportConfiguration> list();

    /**
     * Takes a raw BSON query plus page, page size, sort field and direction, and returns a
     * PaginatedList.
     */
    PaginatedList<ReportConfiguration> findPaginated(Bson searchQuery, int page, int perPage, String sortField, SortOrder sortOrder);

    List<ReportConfiguration> findByDashboardId(String dashboardId);

    List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId);

    List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds);

    int delete(String id);

    List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets, Predicate<ViewDTO> isViewPermitted) throws NotFoundException;

    List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration);

    /**
     * Overload that works from widget references and a SearchUser rather than a stored
     * configuration, and returns a WidgetDetailsResponse instead of a bare list.
     */
    WidgetDetailsResponse getReportDashboardWidgets(final List<ReportWidgetReference> widgets, final SearchUser searchUser);

    /**
     * Declares NotFoundException, though an implementing override may drop it, as
     * ReportSchedulerSyncService does.
     */
    int cleanupReportWidgets(ReportConfiguration reportConfiguration) throws NotFoundException;

    void sendEmails(ReportDelivery configuration, Set<String> recipients, DataSource attachmentDataSource) throws SendFailedException;

    void sendErrorNotificationEmails(ReportConfiguration configuration, Set<String> recipients) throws SendFailedException;

    /**
     * Combines a free-text query with a BSON query, paging, sort, entity attributes and defaults
     * into a PageListResponse of ReportSummaryDTO.
     */
    PageListResponse<ReportSummaryDTO> getReportList(int page, int perPage, String sortField, SortOrder order, String query, Bson searchQuery, List<EntityAttribute> attributes, EntityDefaults settings);

    ReportConfiguration update(ReportConfiguration configuration);

    /** Updates the report if the user may edit it. */
    ReportConfiguration update(SearchUser user, ReportConfiguration configuration);

    /** Deletes the report if the user may delete it; returns the number of reports deleted. */
    int delete(SearchUser user, String id);

    /** The owner of the report, if it has one that is still a user. */
    Optional<User> getOwner(String id);

    ReportSummaryDTO getReportSummary(String reportId) throws NotFoundException;

    /**
     * Serialized with the keys widgets, search_ids and parameters; parameters maps each key to its
     * list of Parameter values.
     */
    record WidgetDetailsResponse(
            @JsonProperty("widgets") List<ReportDashboardWidget> widgets,
            @JsonProperty("search_ids") Map<String, String> searchIds,
            @JsonProperty("parameters") Map<String, List<Parameter>> parameters) {
    }

}
