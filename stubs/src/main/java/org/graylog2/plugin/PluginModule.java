// Stand-in for the host server's plug-in API: the server that loads the plug-ins is not part of this project.
// Each add.../register... method puts what a plug-in registers into a Guice set or map, where the host
// example (org.graylog2.host) reads it to run migrations, start periodicals and serve REST resources.
package org.graylog2.plugin;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.google.common.util.concurrent.Service;
import com.google.inject.AbstractModule;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.ext.ExceptionMapper;
import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.rest.PluginRestResource;
import org.graylog2.plugin.security.PluginPermissions;

import java.util.Collections;
import java.util.Set;

public abstract class PluginModule extends AbstractModule {
    /** Named set of the REST resources that the host serves under its API path. */
    public static final String REST_RESOURCES = "plugin_rest_resources";
    /** Named set of the REST resources that the host serves under its system API path. */
    public static final String SYSTEM_REST_RESOURCES = "plugin_system_rest_resources";
    public static final String JERSEY_DYNAMIC_FEATURES = "jersey_dynamic_features";
    public static final String JERSEY_EXCEPTION_MAPPERS = "jersey_exception_mappers";

    /** The configuration beans that the host fills from its settings before it builds the injector. */
    public Set<? extends PluginConfigBean> getConfigBeans() {
        return Collections.emptySet();
    }

    protected void addRestResource(Class<? extends PluginRestResource> restResourceClass) {
        restResourceBinder(REST_RESOURCES).addBinding().toInstance(restResourceClass);
    }

    protected void addSystemRestResource(Class<?> restResourceClass) {
        restResourceBinder(SYSTEM_REST_RESOURCES).addBinding().toInstance(restResourceClass);
    }

    private Multibinder<Class<?>> restResourceBinder(String name) {
        return Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(name));
    }

    protected void addPeriodical(Class<? extends Periodical> periodicalClass) {
        Multibinder.newSetBinder(binder(), Periodical.class).addBinding().to(periodicalClass);
    }

    protected void addMigration(Class<? extends Migration> migrationClass) {
        Multibinder.newSetBinder(binder(), Migration.class).addBinding().to(migrationClass);
    }

    protected void addInitializer(Class<? extends Service> initializerClass) {
        Multibinder.newSetBinder(binder(), Service.class).addBinding().to(initializerClass);
    }

    protected void addPermissions(Class<? extends PluginPermissions> permissionsClass) {
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(permissionsClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    protected void registerJacksonSubtype(Class<?> klass) {
        jacksonSubTypesBinder().addBinding().toInstance(new NamedType(klass));
    }

    protected void registerJacksonSubtype(Class<?> klass, String name) {
        jacksonSubTypesBinder().addBinding().toInstance(new NamedType(klass, name));
    }

    private Multibinder<NamedType> jacksonSubTypesBinder() {
        return Multibinder.newSetBinder(binder(), NamedType.class);
    }

    protected Multibinder<Class<? extends DynamicFeature>> jerseyDynamicFeatureBinder() {
        return Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends DynamicFeature>>() {}, Names.named(JERSEY_DYNAMIC_FEATURES));
    }

    protected void addJerseyExceptionMapper(Class<? extends ExceptionMapper<?>> exceptionMapperClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends ExceptionMapper<?>>>() {}, Names.named(JERSEY_EXCEPTION_MAPPERS))
                .addBinding().toInstance(exceptionMapperClass);
    }
}
