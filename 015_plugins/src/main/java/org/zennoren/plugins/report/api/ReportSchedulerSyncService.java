/*
 * Wraps ReportServiceImpl so that writes also keep the report scheduler in step, while reads,
 * widget lookups and mail sending pass straight to the delegate. The four save and update methods
 * store first and then call synchronizeScheduler with the configuration passed in. The two delete
 * methods call removeSchedulerEntries with the id before the delegate deletes. No other method
 * touches the scheduler.
 */
package org.zennoren.plugins.report.api;

import jakarta.inject.Inject;

import java.util.Optional;

import org.bson.conversions.Bson;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.activation.DataSource;
import javax.mail.SendFailedException;

import org.zennoren.plugins.report.rest.requests.ReportDelivery;
import org.zennoren.plugins.report.rest.requests.ReportRequest;
import org.zennoren.plugins.report.rest.requests.ReportWidgetReference;
import org.zennoren.plugins.report.rest.responses.ReportDashboardWidget;
import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.plugin.database.users.User;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.rest.models.tools.responses.PageListResponse;
import org.graylog2.rest.resources.entities.EntityAttribute;
import org.graylog2.rest.resources.entities.EntityDefaults;

public class ReportSchedulerSyncService implements ReportService {

    /**
     * Does the storage, lookup and mail work; every method of this class calls into it.
     */
    private final ReportServiceImpl delegate;
    /**
     * Keeps scheduler entries matched to stored configurations; used only by the save, update and
     * delete methods.
     */
    private final ReportSchedulingService schedulingHandler;



    @Inject
    public ReportSchedulerSyncService(ReportServiceImpl delegate, ReportSchedulingService schedulingHandler) {
        this.delegate = delegate;
        this.schedulingHandler = schedulingHandler;
    }

    @Override
    public ReportConfiguration save(ReportConfiguration configuration, User owner) {
        // The delegate runs first, so if it throws, synchronizeScheduler is never reached; the
        // scheduler is synced from the argument, not from the returned saved object.
        var saved = delegate.save(configuration, owner);
        schedulingHandler.synchronizeScheduler(configuration);
        return saved;
    }

    @Override
    public ReportConfiguration update(ReportConfiguration configuration) {
        var saved = delegate.update(configuration);
        schedulingHandler.synchronizeScheduler(configuration);
        return saved;
    }

    @Override
    public ReportConfiguration save(ReportConfiguration configuration) {
        // Same order as the owner overload: store, then sync from the argument.
        var saved = delegate.save(configuration);
        schedulingHandler.synchronizeScheduler(configuration);
        return saved;
    }

    @Override
    public int delete(String id) {
        // Entries are removed before the delegate call, so removal happens whatever the delegate
        // then returns or throws; the returned count comes from the delegate alone.
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(id);
    }

    /**
     * Pure pass-through with no scheduler step.
     */
    public ReportConfiguration synchronizeConfiguration(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        return delegate.synchronizeConfiguration(report, reportRequest, isViewPermitted);
    }

    /**
     * These reads go straight to the delegate and leave the scheduler untouched.
     */
    public ReportConfiguration load(String id){
        return delegate.load(id);
    }

    public List<ReportConfiguration> list() {
        return delegate.list();
    }
    public PaginatedList<ReportConfiguration> findPaginated(Bson searchQuery, int page, int perPage, String sortField, SortOrder sortOrder){
        return delegate.findPaginated(searchQuery,page,perPage,sortField, sortOrder);
    }
    public List<ReportConfiguration> findByDashboardId(String dashboardId){
        return delegate.findByDashboardId(dashboardId);
    }
    public List<ReportConfiguration> findByWidgetId(String dashboardId, String widgetId){
        return delegate.findByWidgetId(dashboardId,widgetId);
    }
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIds){
        return delegate.findByWidgetIds(dashboardId,widgetIds);
    }

    @Override
    public List<ReportWidget> getReportWidgets(List<ReportWidgetReference> dashboardWidgets, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        return delegate.getReportWidgets(dashboardWidgets, isViewPermitted);
    }
    @Override
    public List<ReportDashboardWidget> getReportDashboardWidgets(ReportConfiguration reportConfiguration){
        return delegate.getReportDashboardWidgets(reportConfiguration);
    }
    @Override
    public WidgetDetailsResponse getReportDashboardWidgets(List<ReportWidgetReference> widgets, SearchUser searchUser) {
        return delegate.getReportDashboardWidgets(widgets,searchUser);
    }

    @Override
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration){
        return delegate.cleanupReportWidgets(reportConfiguration);
    }
    /**
     * Mail calls pass through; a SendFailedException from the delegate propagates unchanged.
     */
    @Override
    public void sendEmails(ReportDelivery configuration, Set<String> recipients, DataSource attachmentDataSource) throws SendFailedException {
        delegate.sendEmails(configuration, recipients,attachmentDataSource);
    }

    @Override
    public void sendErrorNotificationEmails(ReportConfiguration configuration, Set<String> recipients) throws SendFailedException {
        delegate.sendErrorNotificationEmails(configuration,recipients);
    }


    /**
     * All paging, sort, query and entity arguments are forwarded to the delegate in the same
     * order.
     */
    @Override
    public PageListResponse<ReportSummaryDTO> getReportList(int page, int perPage, String sortField, SortOrder order, String query, Bson searchQuery, List<EntityAttribute> attributes, EntityDefaults settings) {
        return delegate.getReportList(page, perPage,sortField,order,query, searchQuery, attributes,settings);
    }

    @Override
    public ReportConfiguration update(SearchUser user, ReportConfiguration configuration) {
        // The user-aware update also syncs afterwards; if the delegate throws, the sync is
        // skipped.
        final ReportConfiguration updated = delegate.update(user, configuration);
        schedulingHandler.synchronizeScheduler(configuration);
        return updated;
    }

    @Override
    public int delete(SearchUser user, String id) {
        // As with delete(id), scheduler entries go before the delegate's user-aware delete runs,
        // whatever its result.
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(user, id);
    }

    @Override
    public Optional<User> getOwner(String id) {
        return delegate.getOwner(id);
    }

    @Override
    public ReportSummaryDTO getReportSummary(String reportId) throws NotFoundException {
        return delegate.getReportSummary(reportId);
    }
}
