/*
 * Guice module that wires the audit log plugin into the server. It registers four configuration
 * beans, three appenders collected into one Set, permissions, two REST resources, a periodical and
 * the plugin's own audit event types. It binds AuditLogger as the singleton audit event sender.
 * Every audit event type listed by the core AuditEventTypes is also registered with
 * GraylogServerEventFormatter.
 */
package org.zennoren.plugins.auditlog;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.AuditLogConfiguration;
import org.zennoren.plugins.auditlog.formatter.GraylogServerEventFormatter;
import org.zennoren.plugins.auditlog.jersey.AuditLogDynamicFeature;
import org.zennoren.plugins.auditlog.log4j.Log4jAuditLogAppender;
import org.zennoren.plugins.auditlog.log4j.Log4jAuditLogConfiguration;
import org.zennoren.plugins.auditlog.mongodb.MongoAuditLogAppender;
import org.zennoren.plugins.auditlog.mongodb.MongoAuditLogConfiguration;
import org.zennoren.plugins.auditlog.mongodb.MongoAuditLogPeriodical;
import org.zennoren.plugins.auditlog.rest.AuditLogEntriesResource;
import org.zennoren.plugins.auditlog.rest.AuditLogPermissions;
import org.zennoren.plugins.auditlog.rest.AuditLogStatusResource;
import org.zennoren.plugins.auditlog.stdout.StdOutAuditLogAppender;
import org.zennoren.plugins.auditlog.stdout.StdOutAuditLogConfiguration;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.AuditEventTypes;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

/**
 * Extend the {@link PluginModule} abstract class here to add you plugin to the system.
 */
public class AuditLogPluginModule extends PluginModule {
    /**
     * Returns all configuration beans required by this plugin.
     * <p>
     * Implementing this method is optional. The default method returns an empty {@link Set}.
     */
    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return ImmutableSet.of(
                new AuditLogConfiguration(),
                new Log4jAuditLogConfiguration(),
                new MongoAuditLogConfiguration(),
                new StdOutAuditLogConfiguration()
        );
    }

    @Override
    protected void configure() {
        // The multibinder gathers these three appenders into the Set<AuditLogAppender> that
        // AuditLogger receives in its constructor; an appender added here is offered every event,
        // and AuditLogger writes to it only while its enabled() returns true.
        final Multibinder<AuditLogAppender> appenders = Multibinder.newSetBinder(binder(), AuditLogAppender.class);
        appenders.addBinding().to(Log4jAuditLogAppender.class);
        appenders.addBinding().to(MongoAuditLogAppender.class);
        appenders.addBinding().to(StdOutAuditLogAppender.class);

        addPermissions(AuditLogPermissions.class);
        addRestResource(AuditLogStatusResource.class);
        addRestResource(AuditLogEntriesResource.class);
        addPeriodical(MongoAuditLogPeriodical.class);
        addAuditEventTypes(AuditLogAuditEventTypes.class);
        // Singleton scope makes every injection point share one AuditLogger, so its copied
        // appender and formatter collections are built once.
        auditEventSenderBinder().setBinding().to(AuditLogger.class).in(Scopes.SINGLETON);

        // The Class object itself is what gets bound here, not an instance of the feature.
        jerseyDynamicFeatureBinder().addBinding().toInstance(AuditLogDynamicFeature.class);

        // take all event types defined in AuditEventTypes (core Graylog) and bind them to a GraylogServerEventFormatter
        new AuditEventTypes().auditEventTypes().forEach(type -> addAuditEventFormatter(AuditEventType.create(type), GraylogServerEventFormatter.class));
    }
}
