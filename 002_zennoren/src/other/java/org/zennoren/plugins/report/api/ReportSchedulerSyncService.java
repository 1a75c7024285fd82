/*
 * Wraps a ReportServiceImpl so that changes to stored report configurations also update the report
 * scheduler. Almost every call is passed straight to the delegate. The two exceptions are save()
 * and delete(), which also call the ReportSchedulingService, so the scheduler follows stored
 * reports only through this wrapper. The order in those two methods decides which side runs first
 * when a step throws.
 */
package org.zennoren.plugins.report.api;

import jakarta.inject.Inject;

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
import org.zennoren.plugins.views.search.views.ViewDTO;
import org.graylog2.database.NotFoundException;
import org.graylog2.database.PaginatedList;
import org.graylog2.rest.models.SortOrder;
import org.graylog2.search.SearchQuery;

public class ReportSchedulerSyncService implements ReportService {
    /**
     * Performs all storage, lookup, widget and mail work for this class.
     */
    private final ReportServiceImpl delegate;
    /**
     * Used only by save and delete, to create, update or remove the scheduling entries of a
     * report.
     */
    private final ReportSchedulingService schedulingHandler;

    @Inject
    public ReportSchedulerSyncService(ReportServiceImpl delegate, ReportSchedulingService schedulingHandler) {
        this.delegate = delegate;
        this.schedulingHandler = schedulingHandler;
    }

    @Override
    public ReportConfiguration synchronizeConfiguration(ReportConfiguration report, ReportRequest reportRequest, Predicate<ViewDTO> isViewPermitted) throws NotFoundException {
        return delegate.synchronizeConfiguration(report, reportRequest, isViewPermitted);
    }

    @Override
    public ReportConfiguration save(ReportConfiguration reportConfiguration) {
        // Persisting first means an exception from the save skips the scheduler update. The
        // scheduler receives the configuration as passed in, while the caller gets the delegate's
        // returned object.
        final ReportConfiguration newConfiguration = delegate.save(reportConfiguration);
        schedulingHandler.synchronizeScheduler(reportConfiguration);
        return newConfiguration;
    }

    @Override
    public ReportConfiguration load(String reportId) {
        return delegate.load(reportId);
    }

    @Override
    public List<ReportConfiguration> list() {
        return delegate.list();
    }

    @Override
    public PaginatedList<ReportConfiguration> findPaginated(SearchQuery searchQuery, int page, int perPage, String sortByField, SortOrder order) {
        return delegate.findPaginated(searchQuery, page, perPage, sortByField, order);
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
    public List<ReportConfiguration> findByWidgetIds(String dashboardId, Collection<String> widgetIdList) {
        return delegate.findByWidgetIds(dashboardId, widgetIdList);
    }

    @Override
    public int delete(String id) {
        // Scheduler entries are removed before the stored report. If this removal throws, the
        // report is not deleted, and the delegate's return value is passed back unchanged.
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(id);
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
    public int cleanupReportWidgets(ReportConfiguration reportConfiguration) {
        return delegate.cleanupReportWidgets(reportConfiguration);
    }

    /**
     * Mail is sent by the delegate, and a SendFailedException from it reaches the caller
     * unchanged.
     */
    @Override
    public void sendEmails(ReportDelivery deliveryConfiguration, Set<String> recipients, DataSource attachmentDataSource) throws SendFailedException {
        delegate.sendEmails(deliveryConfiguration, recipients, attachmentDataSource);
    }

    @Override
    public void sendErrorNotificationEmails(ReportConfiguration reportConfiguration, Set<String> recipients) throws SendFailedException {
        delegate.sendErrorNotificationEmails(reportConfiguration, recipients);
    }
}
