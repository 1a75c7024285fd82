/*
 * Wraps a ReportServiceImpl so that each save, update and delete of a report configuration also
 * keeps the report scheduler in step, while reads, widget lookups, paging, summaries and mail
 * sending pass straight to the delegate unchanged. Saves and updates persist through the delegate
 * first and then call synchronizeScheduler. Deletes do the reverse: they remove the scheduler
 * entries for the id first, then delete from storage. The two injected services are the only
 * state, and they are fixed for the object's lifetime.
 */
package org.zennoren.plugins.report.api;

import java.util.Collection;
import java.util.Set;
import java.util.function.Predicate;

import javax.activation.DataSource;
import javax.mail.SendFailedException;

import org.bson.conversions.Bson;
import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;
import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.plugin.database.users.User;

public class ReportSyncSchedulerSyncService implements ReportService {

    /**
     * Holds all storage and reporting logic; every interface method ends up calling it.
     */
    private final ReportServiceImpl delegate;
    /**
     * Used only by the save, update and delete methods; every other method leaves scheduling
     * untouched.
     */
    private final ReportSchedulingService schedulingHandler;

    /**
     * Both collaborators arrive by constructor injection, so the class has no setters and no lazy
     * setup.
     */
    @Inject
    public ReportSyncSchedulerSyncService(ReportServiceImpl delegate, ReportSchedulingService schedulingHandler) {
        this.delegate = delegate;
        this.schedulingHandler = schedulingHandler;
    }

    @Override
    public List<ReportConfiguration> list() {
        return delegate.list();
    }

    @Override
    public ReportConfiguration load(String name) {
        return delegate.load(name);
    }

    @Override
    public Optional<User> getOwner(String name) {
        return delegate.getOwner(name);
    }

    @Override
    public ReportConfiguration save(ReportConfiguration config, User owner) {
        // Persisting first means the scheduler is not touched if the delegate throws. The
        // scheduler is given the config argument, not the returned savedConfig.
        var savedConfig = delegate.save(config, owner);
        schedulingHandler.synchronizeScheduler(config);
        return savedConfig;
    }

    @Override
    public ReportConfiguration update(SearchUser user, ReportConfiguration config) {
        // Same order as save: the delegate update must succeed before the scheduler is
        // synchronized, and synchronization again uses the passed-in config rather than the
        // returned configDto.
        var configDto = delegate.update(user, config);
        schedulingHandler.synchronizeScheduler(config);
        return configDto;
    }

    @Override
    public ReportConfiguration update(ReportConfiguration config) {
        // Update without a SearchUser, following the same persist-then-synchronize order as the
        // user-scoped overload.
        var configDto = delegate.update(config);
        schedulingHandler.synchronizeScheduler(config);
        return configDto;
    }

    @Override
    public ReportConfiguration save(ReportConfiguration config) {
        // Owner-less save with the same sequence: store through the delegate, then resynchronize
        // the scheduler from the argument.
        var savedConfig = delegate.save(config);
        schedulingHandler.synchronizeScheduler(config);
        return savedConfig;
    }

    @Override
    public int delete(SearchUser user, String id) {
        // Scheduler entries go before the stored configuration. If the delegate delete then throws
        // or deletes nothing, the entries stay removed. The returned count comes solely from the
        // delegate.
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(user, id);
    }

    @Override
    public int delete(String id) {
        // Same removal order as the user-scoped delete, without passing a user to the delegate.
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(id);
    }

    @Override
    public ReportConfiguration synchronizeConfiguration(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        // Passed through with no scheduler call, so any change made here is only rescheduled by a
        // later save or update.
        return delegate.synchronizeConfiguration(report, reportRequest, isViewPermitted);
    }

    @Override
    public PaginatedList<ReportConfiguration> findPaginated(Bson searchQuery, int page, int perPage, String sortField, SortOrder sortOrder) {
        return delegate.findPaginated(searchQuery, page, perPage, sortField, sortOrder);
    }

    @Override
    public List<ReportConfiguration> findByDashboardId(String dashboardId) {
        return delegate.findByDashboardId(dashboardId);
    }

    @Override
    public List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId) {
        return delegate.findByWidgetId(dashboardId, widgetId);
    }

    @Override
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds) {
        return delegate.findByWidgetIds(dashboardId, widgetIds);
    }

    @Override
    public List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        return delegate.getReportWidgets(dashboardWidgets, isViewPermitted);
    }

    @Override
    public List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration) {
        return delegate.getReportDashboardWidgets(reportConfiguration);
    }

    @Override
    public WidgetDetailsResponse getReportDashboardWidgets(List<ReportWidgetReference> widgets, SearchUser searchUser) {
        return delegate.getReportDashboardWidgets(widgets, searchUser);
    }

    @Override
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration) throws NotFoundException {
        // Widget cleanup goes straight to the delegate and does not resynchronize the scheduler.
        return delegate.cleanupReportWidgets(reportConfiguration);
    }

    @Override
    public void sendEmails(ReportDelivery configuration, Set<String> recipients, DataSource attachmentDataSource) throws SendFailedException {
        // Delivery is fully delegated; a SendFailedException from the delegate propagates to the
        // caller unchanged.
        delegate.sendEmails(configuration, recipients, attachmentDataSource);
    }

    @Override
    public void sendErrorNotificationEmails(ReportConfiguration configuration, Set<String> recipients) throws SendFailedException {
        delegate.sendErrorNotificationEmails(configuration, recipients);
    }

    @Override
    public PageListResponse<ReportSummaryDTO> getReportList(int page, int perPage, String sortField, SortOrder order, String query, Bson searchQuery, List<EntityAttribute> attributes, EntityDefaults settings) {
        // Listing and paging are pure pass-throughs; no scheduler state is read to build the page.
        return delegate.getReportList(page, perPage, sortField, order, query, searchQuery, attributes, settings);
    }

    @Override
    public ReportSummaryDTO getReportSummary(String reportId) throws NotFoundException {
        return delegate.getReportSummary(reportId);
    }
}
