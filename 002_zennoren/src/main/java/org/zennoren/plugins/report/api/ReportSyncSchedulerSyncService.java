package org.zennoren.plugins.report.api;

import jakarta.inject.Inject;

import java.util.List;
import java.util.Optional;

import org.zennoren.plugins.views.search.permissions.SearchUser;
import org.graylog2.plugin.database.users.User;

/**
 * Wraps ReportServiceImpl so that every write also updates scheduler entries. Reads pass straight
 * through to the delegate.
 */
public class ReportSyncSchedulerSyncService implements ReportService {

    private final ReportServiceImpl delegate;
    private final ReportSchedulingService schedulingHandler;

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
        var savedConfig = delegate.save(config, owner);
        // The scheduler is synchronized only after delegate.save returns. If the save throws,
        // scheduler entries are left as they were. Synchronization uses the configuration passed
        // in.
        schedulingHandler.synchronizeScheduler(config);
        return savedConfig;
    }

    @Override
    public ReportConfiguration update(SearchUser user, ReportConfiguration config) {
        var configDto = delegate.update(user, config);
        schedulingHandler.synchronizeScheduler(config);
        return configDto;
    }

    @Override
    public ReportConfiguration save(ReportConfiguration config) {
        var savedConfig = delegate.save(config);
        schedulingHandler.synchronizeScheduler(config);
        return savedConfig;
    }

    @Override
    public int delete(SearchUser user, String id) {
        // Scheduler entries are removed before the stored report is deleted. If the delete then
        // fails, the entries are already gone.
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(user, id);
    }

    @Override
    public int delete(String id) {
        schedulingHandler.removeSchedulerEntries(id);
        return delegate.delete(id);
    }
}
