/*
 * Registers the enterprise failure-handling pieces with the injector. It adds three failure
 * handlers to a shared handler set and registers two migrations. It binds a failure index template
 * provider under its template type and an enterprise configuration that takes over the optional
 * FailureHandlingConfiguration binding. It also adds permissions, audit event types and two REST
 * resources. getConfigBeans supplies the bean whose fields carry this plugin's server settings.
 */
package org.zennoren.plugins.failure;

import com.google.common.collect.ImmutableSet;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;

import java.util.Set;

import org.zennoren.failure.FailureHandler;
import org.zennoren.failure.FailureHandlingConfiguration;
import org.zennoren.plugins.failure.audit.EnterpriseFailureHandlerAuditEventTypes;
import org.zennoren.plugins.failure.config.EnterpriseFailureHandlingConfiguration;
import org.zennoren.plugins.failure.handler.EnterpriseIndexingFailureHandler;
import org.zennoren.plugins.failure.handler.EnterpriseInputFailureHandler;
import org.zennoren.plugins.failure.handler.EnterpriseProcessingFailureHandler;
import org.zennoren.plugins.failure.index.FailureIndexTemplateProvider;
import org.zennoren.plugins.failure.migrations.V20210705181600_AddFailureIndexSetsMigration;
import org.zennoren.plugins.failure.migrations.V20231109121434_EnableFailureProcessingByDefault;
import org.zennoren.plugins.failure.rest.EnterpriseFailureHandlerConfigResource;
import org.zennoren.plugins.failure.rest.EnterpriseFailureHandlerRestPermissions;
import org.zennoren.plugins.failure.rest.EnterpriseFailuresResource;
import org.graylog2.indexer.template.IndexTemplateProvider;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;

public class EnterpriseFailureHandlerModule extends PluginModule {

    protected void configure() {
        // Multibinder contributes to one set of FailureHandler bindings that other modules can
        // also add to, so consumers receive these three alongside any others bound elsewhere.
        final Multibinder<FailureHandler> failureHandlerBinder = Multibinder.newSetBinder(binder(), FailureHandler.class);

        failureHandlerBinder.addBinding().to(EnterpriseIndexingFailureHandler.class);
        failureHandlerBinder.addBinding().to(EnterpriseProcessingFailureHandler.class);
        failureHandlerBinder.addBinding().to(EnterpriseInputFailureHandler.class);

        addMigration(V20210705181600_AddFailureIndexSetsMigration.class);
        addMigration(V20231109121434_EnableFailureProcessingByDefault.class);

        // The map key is the template type string, so a lookup by FAILURE_TEMPLATE_TYPE yields
        // this provider; a second binding under the same key would be a duplicate-binding error,
        // since duplicates are not permitted here.
        final MapBinder<String, IndexTemplateProvider> mapBinder = MapBinder.newMapBinder(binder(), String.class, IndexTemplateProvider.class);
        mapBinder.addBinding(FailureIndexTemplateProvider.FAILURE_TEMPLATE_TYPE).to(FailureIndexTemplateProvider.class);

        // setBinding takes precedence over any setDefault made elsewhere for this type, so every
        // injection of FailureHandlingConfiguration receives the enterprise implementation, which
        // reads the cached cluster settings.
        OptionalBinder.newOptionalBinder(binder(), FailureHandlingConfiguration.class)
                .setBinding().to(EnterpriseFailureHandlingConfiguration.class);

        addPermissions(EnterpriseFailureHandlerRestPermissions.class);
        addAuditEventTypes(EnterpriseFailureHandlerAuditEventTypes.class);
        addRestResource(EnterpriseFailureHandlerConfigResource.class);
        addRestResource(EnterpriseFailuresResource.class);
    }

    @Override
    public Set<? extends PluginConfigBean> getConfigBeans() {
        // A new bean instance is returned on each call; its field initializers hold the default
        // values for both settings.
        return ImmutableSet.of(new EnterpriseFailureHandlerModuleConfig());
    }
}
