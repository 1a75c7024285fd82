/*
 * Wires the Sigma rule feature into the plugin system. It registers one configuration bean, a
 * qualified YAML object mapper, audit event types, permissions and grant types, and a content pack
 * entity facade. It also registers REST resources, data migrations, two event processor types and
 * a periodical task. configure only hands classes to the inherited registration helpers and
 * creates none of them itself, except the mapper provider.
 */
package org.zennoren.plugins.securityapp.sigma;

import java.util.Collections;
import java.util.Set;

import org.zennoren.plugins.pipelineprocessor.functions.ProcessorFunctionsModule;
import org.zennoren.plugins.securityapp.sigma.audit.GitRepositoryAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.audit.SigmaAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.contentpack.SigmaRuleFacade;
import org.zennoren.plugins.securityapp.sigma.migrations.V202211181530_UpdateSigmaRuleMongoIndex;
import org.zennoren.plugins.securityapp.sigma.migrations.V202301101700_UpdateSigmaRulesForListsOfMaps;
import org.zennoren.plugins.securityapp.sigma.migrations.V202305031400_UpdateSigmaRepoFileMetadata;
import org.zennoren.plugins.securityapp.sigma.migrations.V202310231515_UpdateSigmaEventDefinitionTitle;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessor;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.SigmaEventProcessorParameters;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessor;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorConfig;
import org.zennoren.plugins.securityapp.sigma.processor.correlation.SigmaCorrelationEventProcessorParameters;
import org.zennoren.plugins.securityapp.sigma.rest.GitRepositoryResource;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRulePermissions;
import org.zennoren.plugins.securityapp.sigma.rest.SigmaRuleResource;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleGRNDescriptorProvider;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaYamlMapper;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaYamlMapperProvider;
import org.graylog2.plugin.PluginConfigBean;

public class SigmaModule extends ProcessorFunctionsModule
{
	@Override
	public Set<? extends PluginConfigBean> getConfigBeans()
	{
		// Returns a new configuration bean on each call, wrapped in an unmodifiable one-element
		// set.
		return Collections.singleton(new SigmaConfiguration());
	}

	@Override
	protected void configure()
	{
		// One provider instance is created here, and its get method serves as the provider. The
		// mapper is bound only under the SigmaYamlMapper qualifier, so only injection points
		// carrying that annotation receive it.
		bind(com.fasterxml.jackson.databind.ObjectMapper.class).annotatedWith(SigmaYamlMapper.class).toProvider(new SigmaYamlMapperProvider()::get);

		// Audit log
		addAuditEventTypes(SigmaAuditEventTypes.class);

		// Permissions and the grant type of Sigma rules
		addPermissions(SigmaRulePermissions.class);
		// Registers the class that holds the Sigma grant types, then attaches a descriptor
		// provider to the Sigma rule type.
		addGRNTypeProvider(SigmaGRNTypes.class);
		addGRNType(SigmaGRNTypes.SIGMA_RULE, SigmaRuleGRNDescriptorProvider.class);
		// Registers the content pack facade under its version 1 entity type.
		addEntityFacade(SigmaRuleFacade.TYPE_V1, SigmaRuleFacade.class);

		// REST resources and Git repository audit events
		addRestResource(SigmaRuleResource.class);
		// Git repository audit types and resource sit alongside the rule resource, so the REST
		// layer exposes both.
		addAuditEventTypes(GitRepositoryAuditEventTypes.class);
		addRestResource(GitRepositoryResource.class);

		// Migrations
		addMigration(V202211181530_UpdateSigmaRuleMongoIndex.class);
		// These migrations are listed in the order of the timestamps in their names.
		addMigration(V202301101700_UpdateSigmaRulesForListsOfMaps.class);
		addMigration(V202305031400_UpdateSigmaRepoFileMetadata.class);
		addMigration(V202310231515_UpdateSigmaEventDefinitionTitle.class);

		// Event processors
		addEventProcessor("sigma-v1", SigmaEventProcessor.class, SigmaEventProcessor.Factory.class, SigmaEventProcessorConfig.class, SigmaEventProcessorParameters.class);
		// Registers the correlation processor under the type name taken from its config class,
		// while the plain Sigma processor above uses the literal sigma-v1. Each type name ties
		// together a processor, its factory, its config class and its parameters class.
		addEventProcessor(SigmaCorrelationEventProcessorConfig.TYPE_NAME, SigmaCorrelationEventProcessor.class, SigmaCorrelationEventProcessor.Factory.class, SigmaCorrelationEventProcessorConfig.class, SigmaCorrelationEventProcessorParameters.class);

		// Adds the status sync class as a periodical task, separate from the event processors.
		addPeriodical(SigmaRuleStatusSyncPeriodical.class);
	}
}
