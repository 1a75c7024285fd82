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

    /** Registers an input by its class name, with the assisted factory that its @FactoryClass interface declares. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends org.graylog2.plugin.inputs.MessageInput> void addMessageInput(Class<T> messageInputClass) {
        final Class factoryClass = nestedFactoryClass(messageInputClass);
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement(messageInputClass, messageInputClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.graylog2.plugin.inputs.MessageInput.Factory<? extends org.graylog2.plugin.inputs.MessageInput>>() {})
                .addBinding(messageInputClass.getCanonicalName()).to(factoryClass);
    }

    /** Registers a transport under a name, with the assisted factory of its @FactoryClass interface. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addTransport(String name, Class<? extends org.graylog2.plugin.inputs.transports.Transport> transportClass) {
        final Class factoryClass = nestedFactoryClass(transportClass);
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement((Class) transportClass, (Class) transportClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.graylog2.plugin.inputs.transports.Transport.Factory<? extends org.graylog2.plugin.inputs.transports.Transport>>() {})
                .addBinding(name).to(factoryClass);
    }

    /** Registers a codec under a name, with the assisted factory of its @FactoryClass interface. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addCodec(String name, Class<? extends org.graylog2.plugin.inputs.codecs.Codec> codecClass) {
        final Class factoryClass = nestedFactoryClass(codecClass);
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement((Class) codecClass, (Class) codecClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.graylog2.plugin.inputs.codecs.Codec.Factory<? extends org.graylog2.plugin.inputs.codecs.Codec>>() {})
                .addBinding(name).to(factoryClass);
    }

    private static Class<?> nestedFactoryClass(Class<?> klass) {
        for (Class<?> nested : klass.getDeclaredClasses()) {
            if (nested.isAnnotationPresent(org.graylog2.plugin.inputs.annotations.FactoryClass.class)) {
                return nested;
            }
        }
        throw new IllegalArgumentException(klass.getName() + " declares no @FactoryClass interface");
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

    /** The set of services (initializers) that the host starts. */
    protected Multibinder<Service> serviceBinder() {
        return Multibinder.newSetBinder(binder(), Service.class);
    }

    protected void addPermissions(Class<? extends PluginPermissions> permissionsClass) {
        Multibinder.newSetBinder(binder(), PluginPermissions.class).addBinding().to(permissionsClass);
    }

    /** The auth service backend type: its assisted factory under the type name, and its config as the Jackson subtype of that name. */
    protected void addAuthServiceBackend(String name,
                                         Class<? extends org.zennoren.security.authservice.AuthServiceBackend> backendClass,
                                         Class<? extends org.zennoren.security.authservice.AuthServiceBackend.Factory<? extends org.zennoren.security.authservice.AuthServiceBackend>> factoryClass,
                                         Class<? extends org.zennoren.security.authservice.AuthServiceBackendConfig> configClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder()
                .implement(org.zennoren.security.authservice.AuthServiceBackend.class, backendClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.zennoren.security.authservice.AuthServiceBackend.Factory<? extends org.zennoren.security.authservice.AuthServiceBackend>>() {})
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    protected void addGRNTypeProvider(Class<? extends org.zennoren.grn.GRNTypeProvider> grnTypeProviderClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.grn.GRNTypeProvider.class).addBinding().to(grnTypeProviderClass);
    }

    /** The descriptor provider that gives titles for GRNs of the type. */
    protected void addGRNType(org.zennoren.grn.GRNType grnType, Class<? extends org.zennoren.grn.GRNDescriptorProvider> descriptorProviderClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), org.zennoren.grn.GRNType.class, org.zennoren.grn.GRNDescriptorProvider.class)
                .addBinding(grnType).to(descriptorProviderClass);
    }

    protected void addAuditEventTypes(Class<? extends PluginAuditEventTypes> auditEventTypesClass) {
        Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class).addBinding().to(auditEventTypesClass);
    }

    /** Keyed map of the settings providers whose settings the host hands to its web interface. */
    protected void addPluginUISettingsProvider(String key, Class<? extends org.graylog2.web.PluginUISettingsProvider> providerClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.graylog2.web.PluginUISettingsProvider.class)
                .addBinding(key).to(providerClass);
    }

    /** Named map of scheduler job type to the factory of its job (the host's job scheduler reads it). */
    public static final String SCHEDULER_JOB_FACTORIES = "scheduler_job_factories";

    protected void addSchedulerJob(String type,
                                   Class<? extends org.zennoren.scheduler.Job> jobClass,
                                   Class<? extends org.zennoren.scheduler.Job.Factory<? extends org.zennoren.scheduler.Job>> factoryClass,
                                   Class<? extends org.zennoren.scheduler.JobDefinitionConfig> configClass,
                                   Class<? extends org.zennoren.scheduler.JobTriggerData> dataClass) {
        addSchedulerJob(type, jobClass, factoryClass, configClass);
        registerJacksonSubtype(dataClass, type);
    }

    protected void addSchedulerJob(String type,
                                   Class<? extends org.zennoren.scheduler.Job> jobClass,
                                   Class<? extends org.zennoren.scheduler.Job.Factory<? extends org.zennoren.scheduler.Job>> factoryClass,
                                   Class<? extends org.zennoren.scheduler.JobDefinitionConfig> configClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement(org.zennoren.scheduler.Job.class, jobClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.zennoren.scheduler.Job.Factory<? extends org.zennoren.scheduler.Job>>() {}, Names.named(SCHEDULER_JOB_FACTORIES))
                .addBinding(type).to(factoryClass);
        registerJacksonSubtype(configClass, type);
    }

    /** Named map of event processor type to the factory of its processor (the host's EventProcessorEngine reads it). */
    public static final String EVENT_PROCESSOR_FACTORIES = "event_processor_factories";

    protected void addEventProcessor(String name,
                                     Class<? extends org.zennoren.events.processor.EventProcessor> processorClass,
                                     Class<? extends org.zennoren.events.processor.EventProcessor.Factory<? extends org.zennoren.events.processor.EventProcessor>> factoryClass,
                                     Class<? extends org.zennoren.events.processor.EventProcessorConfig> configClass,
                                     Class<? extends org.zennoren.events.processor.EventProcessorParameters> parametersClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement(org.zennoren.events.processor.EventProcessor.class, processorClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.zennoren.events.processor.EventProcessor.Factory<? extends org.zennoren.events.processor.EventProcessor>>() {}, Names.named(EVENT_PROCESSOR_FACTORIES))
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
        registerJacksonSubtype(parametersClass, name);
    }

    protected void addEventQuerySearchTypeSupplier(Class<? extends org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier> supplierClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier.class).addBinding().to(supplierClass);
    }

    protected void addJobSchedulerSchedule(String type, Class<? extends org.zennoren.scheduler.JobSchedule> scheduleClass) {
        registerJacksonSubtype(scheduleClass, type);
    }

    /** Retention strategies by class name (the host's index retention reads them); their config is a Jackson subtype. */
    protected void addRetentionStrategy(Class<? extends org.graylog2.plugin.indexer.retention.RetentionStrategy> strategyClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.graylog2.plugin.indexer.retention.RetentionStrategy.class)
                .addBinding(strategyClass.getCanonicalName()).to(strategyClass);
    }

    protected void addSchedulerCapabilities(Class<? extends org.zennoren.scheduler.capabilities.SchedulerCapabilities> capabilitiesClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.scheduler.capabilities.SchedulerCapabilities.class).addBinding().to(capabilitiesClass);
    }

    /** The handler that shows the triggers of one job type in the system job API. */
    protected void addJobResourceHandler(String jobType, Class<? extends org.zennoren.scheduler.rest.JobResourceHandler> handlerClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.zennoren.scheduler.rest.JobResourceHandler>() {}, Names.named(org.zennoren.scheduler.rest.JobResourceHandlerService.JOB_RESOURCE_HANDLERS))
                .addBinding(jobType).to(handlerClass);
    }

    /** The one audit event sender of the host; an audit log plug-in sets it, else the host logs the events. */
    protected com.google.inject.multibindings.OptionalBinder<org.graylog2.audit.AuditEventSender> auditEventSenderBinder() {
        return com.google.inject.multibindings.OptionalBinder.newOptionalBinder(binder(), org.graylog2.audit.AuditEventSender.class);
    }

    protected void addAuditEventFormatter(org.graylog2.audit.AuditEventType type, Class<? extends org.graylog2.audit.formatter.AuditEventFormatter> formatterClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), org.graylog2.audit.AuditEventType.class, org.graylog2.audit.formatter.AuditEventFormatter.class)
                .addBinding(type).to(formatterClass);
    }

    /** Named map of metric provider name to the supplier the host's telemetry collects from. */
    public static final String TELEMETRY_METRIC_PROVIDERS = "telemetry_metric_providers";

    protected void addTelemetryMetricProvider(String name, Class<? extends org.graylog2.telemetry.scheduler.TelemetryMetricSupplier> supplierClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class,
                        org.graylog2.telemetry.scheduler.TelemetryMetricSupplier.class, Names.named(TELEMETRY_METRIC_PROVIDERS))
                .addBinding(name).to(supplierClass);
    }

    /** The host runs every registered event modifier on each event an event processor made, before storing it. */
    protected void addEventModifier(Class<? extends org.zennoren.events.processor.modifier.EventModifier> modifierClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.events.processor.modifier.EventModifier.class).addBinding().to(modifierClass);
    }

    /** The content pack facade of an entity type: the host's ContentPackService installs entities of that type with it. */
    protected void addEntityFacade(org.graylog2.contentpacks.model.ModelType modelType,
                                   Class<? extends org.graylog2.contentpacks.facades.EntityFacade<?>> facadeClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<org.graylog2.contentpacks.model.ModelType>() {},
                        new TypeLiteral<org.graylog2.contentpacks.facades.EntityFacade<?>>() {})
                .addBinding(modelType).to(facadeClass);
    }

    protected void addQuickJumpProvider(org.graylog2.plugin.quickjump.QuickJumpProvider provider) {
        Multibinder.newSetBinder(binder(), org.graylog2.plugin.quickjump.QuickJumpProvider.class).addBinding().toInstance(provider);
    }

    /** Handlers the host's EntityRegistrar tells when an entity is registered or unregistered. */
    protected void addEntityRegistrationHandler(Class<? extends org.zennoren.security.entities.EntityRegistrationHandler> handlerClass) {
        Multibinder.newSetBinder(binder(), org.zennoren.security.entities.EntityRegistrationHandler.class).addBinding().to(handlerClass);
    }

    public static final String DB_ENTITIES = "plugin_db_entities";

    /** The plug-in's database entity classes, as a named set of classes. */
    protected void addDbEntities(Class<?>[] entityClasses) {
        final Multibinder<Class<?>> binder = Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(DB_ENTITIES));
        for (Class<?> entityClass : entityClasses) {
            binder.addBinding().toInstance(entityClass);
        }
    }

    /** The MCP tools by name, that the host's MCP server (org.zennoren.mcp.server.McpResource) lists and calls. */
    protected com.google.inject.multibindings.MapBinder<String, org.zennoren.mcp.server.Tool<?, ?>> mcpToolBinder() {
        return com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                new TypeLiteral<org.zennoren.mcp.server.Tool<?, ?>>() {});
    }

    protected void addMcpTool(String name, Class<? extends org.zennoren.mcp.server.Tool<?, ?>> toolClass) {
        mcpToolBinder().addBinding(name).to(toolClass);
    }

    /** The JSON schema generator modules that the host's MCP schema generator applies to the tools' parameters. */
    protected Multibinder<com.github.victools.jsonschema.generator.Module> schemaModuleBinder() {
        return Multibinder.newSetBinder(binder(), com.github.victools.jsonschema.generator.Module.class);
    }

    protected void addSchemaModule(Class<? extends com.github.victools.jsonschema.generator.Module> moduleClass) {
        schemaModuleBinder().addBinding().to(moduleClass);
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

    protected Multibinder<Class<? extends ExceptionMapper<?>>> jerseyExceptionMapperBinder() {
        return Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends ExceptionMapper<?>>>() {}, Names.named(JERSEY_EXCEPTION_MAPPERS));
    }

    /** Named set of further Jersey components (message body writers and the like) that the host registers, made by the injector. */
    public static final String JERSEY_ADDITIONAL_COMPONENTS = "additional_jersey_components";

    protected Multibinder<Class<?>> jerseyAdditionalComponentsBinder() {
        return Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(JERSEY_ADDITIONAL_COMPONENTS));
    }

    protected void addJerseyExceptionMapper(Class<? extends ExceptionMapper<?>> exceptionMapperClass) {
        jerseyExceptionMapperBinder().addBinding().toInstance(exceptionMapperClass);
    }

    /** A lookup data adapter type: its assisted factory under the type name (the host's lookup tables read the map), its config a Jackson subtype of that name. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void installLookupDataAdapter(String name,
                                            Class<? extends org.graylog2.plugin.lookup.LookupDataAdapter> adapterClass,
                                            Class<? extends org.graylog2.plugin.lookup.LookupDataAdapter.Factory> factoryClass,
                                            Class<? extends org.graylog2.plugin.lookup.LookupDataAdapterConfiguration> configClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement((Class) adapterClass, (Class) adapterClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.graylog2.plugin.lookup.LookupDataAdapter.Factory.class)
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /** As installLookupDataAdapter, for adapter types whose factory makes the adapter from its whole stored data adapter. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void installLookupDataAdapter2(String name,
                                             Class<? extends org.graylog2.plugin.lookup.LookupDataAdapter> adapterClass,
                                             Class<? extends org.graylog2.plugin.lookup.LookupDataAdapter.Factory2> factoryClass,
                                             Class<? extends org.graylog2.plugin.lookup.LookupDataAdapterConfiguration> configClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement((Class) adapterClass, (Class) adapterClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.graylog2.plugin.lookup.LookupDataAdapter.Factory2.class)
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(configClass, name);
    }

    /** An output type: its assisted factory under the output class name (the host's OutputRegistry makes outputs with it). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected <T extends org.graylog2.plugin.outputs.MessageOutput> void addMessageOutput2(Class<T> messageOutputClass,
                                                                                          Class<? extends org.graylog2.plugin.outputs.MessageOutput.Factory2<T>> factoryClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement((Class) messageOutputClass, (Class) messageOutputClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.graylog2.plugin.outputs.MessageOutput.Factory2<? extends org.graylog2.plugin.outputs.MessageOutput>>() {})
                .addBinding(messageOutputClass.getName()).to((Class) factoryClass);
    }

    public static final String FILTERED_MESSAGE_OUTPUTS = "filtered_message_outputs";

    /** An output that the host hands every processed message, with its destinations, under the given destination type. */
    protected void addFilteredMessageOutput(String destinationType, Class<? extends org.graylog2.outputs.filter.FilteredMessageOutput> outputClass) {
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.graylog2.outputs.filter.FilteredMessageOutput.class,
                        com.google.inject.name.Names.named(FILTERED_MESSAGE_OUTPUTS))
                .addBinding(destinationType).to(outputClass);
    }

    /** The host asks every registered guard before it deletes a stream. */
    protected void addStreamDeletionGuard(Class<? extends org.graylog2.streams.StreamDeletionGuard> guardClass) {
        Multibinder.newSetBinder(binder(), org.graylog2.streams.StreamDeletionGuard.class).addBinding().to(guardClass);
    }

    public static final String SYSTEM_JOB_FACTORIES = "system_job_factories";

    /** A system job: the host's SystemJobManager runs it once for each config of this type that is submitted. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addSystemSchedulerJob(String type,
                                         Class<? extends org.zennoren.scheduler.system.SystemJob<?>> jobClass,
                                         Class<? extends org.zennoren.scheduler.system.SystemJob.Factory<?>> factoryClass,
                                         Class<? extends org.zennoren.scheduler.system.SystemJobConfig> configClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder().implement((Class) jobClass, (Class) jobClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                        new TypeLiteral<org.zennoren.scheduler.system.SystemJob.Factory<?>>() {}, com.google.inject.name.Names.named(SYSTEM_JOB_FACTORIES))
                .addBinding(type).to((Class) factoryClass);
        registerJacksonSubtype(configClass, type);
    }

    /** Legacy alarm callbacks (the host lists and runs them for stream alerts). */
    protected void addAlarmCallback(Class<? extends org.graylog2.plugin.alarms.callbacks.AlarmCallback> alarmCallbackClass) {
        Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends org.graylog2.plugin.alarms.callbacks.AlarmCallback>>() {})
                .addBinding().toInstance(alarmCallbackClass);
    }

    /** A message processor and its descriptor (the host runs the processors on the messages that inputs read). */
    protected void addMessageProcessor(Class<? extends org.graylog2.plugin.messageprocessors.MessageProcessor> processorClass,
                                       Class<? extends org.graylog2.plugin.messageprocessors.MessageProcessor.Descriptor> descriptorClass) {
        Multibinder.newSetBinder(binder(), org.graylog2.plugin.messageprocessors.MessageProcessor.class).addBinding().to(processorClass);
        Multibinder.newSetBinder(binder(), org.graylog2.plugin.messageprocessors.MessageProcessor.Descriptor.class).addBinding().to(descriptorClass);
    }

    /** An entity scope (the host checks edits and deletions of scoped entities against it). */
    protected void addEntityScope(Class<? extends org.graylog2.database.entities.EntityScope> entityScopeClass) {
        Multibinder.newSetBinder(binder(), org.graylog2.database.entities.EntityScope.class).addBinding().to(entityScopeClass);
    }

    /** An event notification type: its factory under the type name, its config and content pack entity as Jackson subtypes. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void addNotificationType(String name,
                                       Class<? extends org.zennoren.events.notifications.EventNotificationConfig> notificationClass,
                                       Class<? extends org.zennoren.events.notifications.EventNotification> handlerClass,
                                       Class<? extends org.zennoren.events.notifications.EventNotification.Factory> factoryClass,
                                       String contentPackEntityName,
                                       Class<? extends org.zennoren.events.contentpack.entities.EventNotificationConfigEntity> contentPackEntityClass) {
        install(new com.google.inject.assistedinject.FactoryModuleBuilder()
                .implement((Class) handlerClass, (Class) handlerClass).build(factoryClass));
        com.google.inject.multibindings.MapBinder.newMapBinder(binder(), String.class, org.zennoren.events.notifications.EventNotification.Factory.class)
                .addBinding(name).to(factoryClass);
        registerJacksonSubtype(notificationClass, name);
        registerJacksonSubtype(contentPackEntityClass, contentPackEntityName);
    }
}
