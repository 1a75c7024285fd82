// Stand-in for the start-up of the host server that loads the plug-ins: that server is not part of this project.
package org.graylog2.host;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.github.joschi.jadconfig.JadConfig;
import com.github.joschi.jadconfig.Parameter;
import com.github.joschi.jadconfig.guava.GuavaConverterFactory;
import com.github.joschi.jadconfig.guice.NamedConfigParametersModule;
import com.github.joschi.jadconfig.jodatime.JodaTimeConverterFactory;
import com.github.joschi.jadconfig.repositories.InMemoryRepository;
import com.google.common.eventbus.EventBus;
import com.google.common.util.concurrent.Service;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.multibindings.OptionalBinder;
import com.google.inject.name.Names;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.ext.ExceptionMapper;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.SimpleAccount;
import org.apache.shiro.authz.permission.WildcardPermission;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.mgt.DefaultSessionStorageEvaluator;
import org.apache.shiro.mgt.DefaultSubjectDAO;
import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.graylog2.Configuration;
import org.graylog2.audit.PluginAuditEventTypes;
import org.graylog2.database.MongoConnection;
import org.graylog2.events.ClusterEventBus;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.Plugin;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.graylog2.plugin.cluster.ClusterConfigService;
import org.graylog2.plugin.cluster.ClusterId;
import org.graylog2.plugin.periodical.Periodical;
import org.graylog2.plugin.security.PluginPermissions;
import org.graylog2.plugin.system.NodeId;
import org.graylog2.plugin.system.SimpleNodeId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Builds the one Guice injector of the host: its own bindings (settings, ObjectMapper, MongoDB,
 * cluster config, event buses, node and cluster id, Shiro) plus the plug-ins' modules; then runs
 * the registered migrations, starts initializers and periodicals and serves the REST resources.
 * HostMain and the tests use it alike.
 */
public class HostInjector implements AutoCloseable {
    private static final Logger LOG = LoggerFactory.getLogger(HostInjector.class);

    /** Flags that the plug-ins' services inject as @Named booleans; false unless the settings say otherwise (the Plugin classes get theirs from the bootstrap configs). */
    private static final List<String> DEFAULT_FALSE_FLAGS = List.of(
            "is_cloud", "forwarder_service_autostart", "isDevelopmentServer", "isFreshInstallation");

    private final HostSettings settings;
    private final MongoConnection mongoConnection;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4, daemonThreads("host-scheduler"));
    private final ScheduledExecutorService daemonScheduler = Executors.newScheduledThreadPool(2, daemonThreads("host-daemon-scheduler"));
    private final ScheduledExecutorService periodicalScheduler = Executors.newScheduledThreadPool(4, daemonThreads("host-periodical"));
    private final ExecutorService foreverPeriodicals = Executors.newCachedThreadPool(daemonThreads("host-periodical-forever"));
    private final List<Service> startedServices = new ArrayList<>();
    private final Injector injector;
    private HostHttpServer httpServer;

    public HostInjector(HostSettings settings, Collection<? extends Module> modules) {
        this.settings = settings;
        // the server's crypto provider, as the host registers it at start (certificate and key parsing ask for "BC")
        if (java.security.Security.getProvider("BC") == null) {
            java.security.Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
        }
        this.mongoConnection = new MongoConnection(settings.mongodbUri());
        try {
            final Set<Object> configBeans = fillConfigBeans(settings, modules);
            final List<Module> all = new ArrayList<>();
            all.add(new SettingsModule(settings, parameterNames(configBeans)));
            all.add(new NamedConfigParametersModule(configBeans));
            // each plug-in config bean is injectable as itself, filled from the settings
            all.add(binder -> configBeans.forEach(bean -> bindInstance(binder, bean)));
            all.add(new HostModule());
            all.addAll(modules);
            this.injector = Guice.createInjector(all);
            final ClusterConfigService clusterConfigService = injector.getInstance(ClusterConfigService.class);
            if (clusterConfigService.get(ClusterId.class) == null) {
                clusterConfigService.write(ClusterId.create(UUID.randomUUID().toString()));
            }
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    /** Finds the Plugin classes listed in META-INF/services, injects each with the host's settings and gives their modules. */
    public static List<Module> loadPluginModules(HostSettings settings) {
        // the plug-ins' bootstrap configs give the @Named settings that the plug-in classes inject, with their defaults
        final Set<Object> bootstrapConfigs = new HashSet<>();
        ServiceLoader.load(org.graylog2.plugin.PluginBootstrapConfig.class).forEach(bootstrapConfigs::add);
        fillBeans(settings, bootstrapConfigs);
        final Injector pluginInjector = Guice.createInjector(new SettingsModule(settings, parameterNames(bootstrapConfigs)),
                new NamedConfigParametersModule(bootstrapConfigs));
        final List<Module> modules = new ArrayList<>();
        final List<Module> preflightModules = new ArrayList<>();
        preflightModules.add(new SettingsModule(settings, Set.of()));
        preflightModules.add(binder -> Multibinder.newSetBinder(binder, org.graylog2.bootstrap.preflight.PreflightCheck.class));
        for (Plugin plugin : ServiceLoader.load(Plugin.class)) {
            pluginInjector.injectMembers(plugin);
            LOG.info("Loaded plug-in {}", plugin.getClass().getName());
            preflightModules.addAll(plugin.preflightCheckModules());
            modules.addAll(plugin.modules());
            // the metadata of each loaded plug-in, which content pack constraints name
            final org.graylog2.plugin.PluginMetaData metaData = plugin.metadata();
            modules.add(binder -> Multibinder.newSetBinder(binder, org.graylog2.plugin.PluginMetaData.class).addBinding().toInstance(metaData));
        }
        // the plug-ins' preflight checks run before the start; a failing check stops it
        Guice.createInjector(preflightModules).getInstance(Key.get(new TypeLiteral<Set<org.graylog2.bootstrap.preflight.PreflightCheck>>() {}))
                .forEach(org.graylog2.bootstrap.preflight.PreflightCheck::runCheck);
        return modules;
    }

    public Injector getInjector() {
        return injector;
    }

    public <T> T getInstance(Class<T> type) {
        return injector.getInstance(type);
    }

    /** Runs the migrations, starts initializers and periodicals and serves REST; gives the HTTP port. */
    public int start() {
        runMigrations();
        startInitializers();
        startPeriodicals();
        return startHttp();
    }

    public void runMigrations() {
        final List<Migration> migrations = new ArrayList<>(injector.getInstance(Key.get(new TypeLiteral<Set<Migration>>() {})));
        migrations.sort(Comparator.comparing(Migration::createdAt));
        for (Migration migration : migrations) {
            LOG.info("Running migration <{}>", migration.getClass().getName());
            try {
                migration.upgrade();
            } catch (RuntimeException e) {
                LOG.error("Migration <{}> failed", migration.getClass().getName(), e);
            }
        }
    }

    private void startInitializers() {
        for (Service service : injector.getInstance(Key.get(new TypeLiteral<Set<Service>>() {}))) {
            LOG.info("Starting initializer <{}>", service.getClass().getName());
            service.startAsync().awaitRunning();
            startedServices.add(service);
        }
    }

    private void startPeriodicals() {
        for (Periodical periodical : injector.getInstance(Key.get(new TypeLiteral<Set<Periodical>>() {}))) {
            if (!periodical.startOnThisNode()) {
                continue;
            }
            LOG.info("Starting periodical <{}>", periodical.getClass().getName());
            periodical.initialize();
            if (periodical.runsForever()) {
                foreverPeriodicals.execute(periodical);
            } else if (periodical.getPeriodSeconds() <= 0) {
                periodicalScheduler.schedule(periodical, periodical.getInitialDelaySeconds(), TimeUnit.SECONDS);
            } else {
                periodicalScheduler.scheduleAtFixedRate(periodical, periodical.getInitialDelaySeconds(),
                        periodical.getPeriodSeconds(), TimeUnit.SECONDS);
            }
        }
    }

    /** Serves the registered REST resources on the settings' bind address and http_port (0: a free port); gives the port. */
    private int startHttp() {
        final List<Class<?>> resources = new ArrayList<>();
        resources.addAll(namedClassSet(PluginModule.REST_RESOURCES));
        resources.addAll(namedClassSet(PluginModule.SYSTEM_REST_RESOURCES));
        final List<Class<?>> components = new ArrayList<>();
        components.addAll(injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends DynamicFeature>>>() {},
                Names.named(PluginModule.JERSEY_DYNAMIC_FEATURES))));
        components.addAll(injector.getInstance(Key.get(new TypeLiteral<Set<Class<? extends ExceptionMapper<?>>>>() {},
                Names.named(PluginModule.JERSEY_EXCEPTION_MAPPERS))));
        components.addAll(namedClassSet(PluginModule.JERSEY_ADDITIONAL_COMPONENTS));
        httpServer = new HostHttpServer(injector, settings.httpBindAddress(), settings.httpPort(), resources, components);
        return httpServer.port();
    }

    public int getPort() {
        return httpServer.port();
    }

    /** The path that each REST resource is served under, below getBaseUri(). */
    public Map<Class<?>, String> getResourcePaths() {
        return httpServer.resourcePaths();
    }

    /** For instance http://127.0.0.1:9000/api/ */
    public String getBaseUri() {
        return "http://" + settings.httpBindAddress() + ":" + getPort() + "/api/";
    }

    @Override
    public void close() {
        if (httpServer != null) {
            httpServer.stop();
        }
        if (injector != null) {
            // the shutdown hooks (outputs flush their journals), as the host runs them on shutdown
            injector.getInstance(org.graylog2.system.shutdown.GracefulShutdownService.class).shutdown();
        }
        periodicalScheduler.shutdownNow();
        foreverPeriodicals.shutdownNow();
        for (Service service : startedServices) {
            service.stopAsync();
        }
        scheduler.shutdownNow();
        daemonScheduler.shutdownNow();
        mongoConnection.close();
    }

    private Set<Class<?>> namedClassSet(String name) {
        return injector.getInstance(Key.get(new TypeLiteral<Set<Class<?>>>() {}, Names.named(name)));
    }

    @SuppressWarnings("unchecked")
    private static <T> void bindInstance(com.google.inject.Binder binder, T instance) {
        binder.bind((Class<T>) instance.getClass()).toInstance(instance);
    }

    /** Fills the plug-ins' config beans from the settings; one bean of each class. */
    private static Set<Object> fillConfigBeans(HostSettings settings, Collection<? extends Module> modules) {
        final Map<Class<?>, PluginConfigBean> beans = new LinkedHashMap<>();
        for (Module module : modules) {
            if (module instanceof PluginModule pluginModule) {
                pluginModule.getConfigBeans().forEach(bean -> beans.putIfAbsent(bean.getClass(), bean));
            }
        }
        return fillBeans(settings, new HashSet<>(beans.values()));
    }

    /** Fills settings beans (plug-in config beans, bootstrap configs, the host's own) from the settings. */
    private static Set<Object> fillBeans(HostSettings settings, Set<Object> result) {
        if (!result.isEmpty()) {
            try {
                new JadConfig(new InMemoryRepository(new HashMap<>(settings.asMap())), result.toArray())
                        .addConverterFactory(new JodaTimeConverterFactory())
                        .addConverterFactory(new GuavaConverterFactory())
                        .process();
            } catch (Exception e) {
                throw new IllegalArgumentException("Invalid settings: " + e.getMessage(), e);
            }
        }
        return result;
    }

    /** A settings bean's values by parameter name, as strings. */
    private static Map<String, String> parameterValues(Object bean) {
        final Map<String, String> values = new HashMap<>();
        for (Field field : bean.getClass().getDeclaredFields()) {
            final Parameter parameter = field.getAnnotation(Parameter.class);
            if (parameter != null) {
                try {
                    field.setAccessible(true);
                    values.put(parameter.value(), String.valueOf(field.get(bean)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    private static Set<String> parameterNames(Set<Object> beans) {
        final Set<String> names = new HashSet<>();
        for (Object bean : beans) {
            for (Class<?> c = bean.getClass(); c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    final Parameter parameter = field.getAnnotation(Parameter.class);
                    if (parameter != null) {
                        names.add(parameter.value());
                    }
                }
            }
        }
        return names;
    }

    private static java.util.concurrent.ThreadFactory daemonThreads(String name) {
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
    }

    /**
     * Every setting as @Named String (Guice turns it into int, boolean, ... where one is injected),
     * the default flags, Configuration and the settings themselves. Keys that a config bean declares
     * are left to that bean.
     */
    private static final class SettingsModule extends AbstractModule {
        private final HostSettings settings;
        private final Set<String> beanKeys;

        SettingsModule(HostSettings settings, Set<String> beanKeys) {
            this.settings = settings;
            this.beanKeys = beanKeys;
        }

        @Override
        protected void configure() {
            final Map<String, String> values = new HashMap<>();
            DEFAULT_FALSE_FLAGS.forEach(flag -> values.put(flag, "false"));
            values.put("shutdown_timeout", "30000");
            values.putAll(settings.asMap());
            // the plug-ins' bootstrap settings (data_lake_enabled, ...) with their defaults: the modules' bindings inject them too
            ServiceLoader.load(org.graylog2.plugin.PluginBootstrapConfig.class).forEach(config -> parameterValues(config).forEach(values::putIfAbsent));
            values.keySet().removeAll(beanKeys);
            values.keySet().removeAll(Set.of("data_dir", "bin_dir"));
            values.forEach((key, value) -> bind(String.class).annotatedWith(Names.named(key)).toInstance(value));
            bindPath("data_dir", settings.dataDir());
            bindPath("bin_dir", settings.binDir());
            if (!beanKeys.contains("lock_service_lock_ttl")) {
                // The time a cluster lock is held without being refreshed, in seconds (60 by default).
                bind(java.time.Duration.class).annotatedWith(Names.named("lock_service_lock_ttl"))
                        .toInstance(java.time.Duration.ofSeconds(Long.parseLong(settings.asMap().getOrDefault("lock_service_lock_ttl", "60"))));
            }
            if (!beanKeys.contains("http_proxy_uri")) {
                // The proxy of outgoing HTTP as a URI; null (no proxy) when the setting is not given.
                final String proxy = settings.asMap().get("http_proxy_uri");
                bind(java.net.URI.class).annotatedWith(Names.named("http_proxy_uri")).toProvider(
                        (com.google.inject.Provider<java.net.URI>) () -> proxy == null || proxy.isBlank() ? null : java.net.URI.create(proxy));
            }
            bind(HostSettings.class).toInstance(settings);
            bind(org.graylog2.featureflag.FeatureFlags.class).toInstance(org.graylog2.featureflag.FeatureFlags.fromSettings(settings.asMap()));
            bind(Configuration.class).toInstance(new Configuration(settings.isCloud(), settings.dataDir()));
            bind(org.graylog2.configuration.ElasticsearchConfiguration.class).toInstance(hostBean(new org.graylog2.configuration.ElasticsearchConfiguration()));
            // the mail transport (transport_email_* settings)
            bind(org.graylog2.configuration.EmailConfiguration.class).toInstance(hostBean(new org.graylog2.configuration.EmailConfiguration()));
        }

        /** A host settings bean, filled from the settings that it declares. */
        private <T> T hostBean(T bean) {
            fillBeans(settings, Set.of(bean));
            return bean;
        }

        private void bindPath(String key, Path path) {
            if (!beanKeys.contains(key)) {
                bind(Path.class).annotatedWith(Names.named(key)).toInstance(path);
            }
        }
    }

    /** The host's own services. */
    private final class HostModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(MongoConnection.class).toInstance(mongoConnection);
            // A cluster event reaches the subscribers of each node's own event bus too, as the
            // server hands the cluster's events to its local bus; with one node, this one's.
            final EventBus serverEventBus = new EventBus("host-eventbus");
            final ClusterEventBus clusterEventBus = new ClusterEventBus();
            clusterEventBus.register(new ClusterEventRelay(serverEventBus));
            bind(ClusterEventBus.class).toInstance(clusterEventBus);
            bind(EventBus.class).toInstance(serverEventBus);
            // one node: every lock service of the host shares the same lock table
            final java.util.concurrent.ConcurrentMap<String, String> clusterLocks = new java.util.concurrent.ConcurrentHashMap<>();
            bind(org.graylog2.cluster.lock.RefreshingLockService.Factory.class).toInstance(() -> new org.graylog2.cluster.lock.RefreshingLockService(clusterLocks));
            // the request headers, for resources that take @Context HttpHeaders, and the pool of proxied requests
            bind(jakarta.ws.rs.core.HttpHeaders.class).toProvider(HostHttpServer::currentHeaders);
            bind(java.util.concurrent.ExecutorService.class).annotatedWith(Names.named("proxiedRequestsExecutorService"))
                    .toInstance(Executors.newCachedThreadPool(daemonThreads("host-proxied-requests")));
            bind(ScheduledExecutorService.class).annotatedWith(Names.named("scheduler")).toInstance(scheduler);
            bind(ScheduledExecutorService.class).annotatedWith(Names.named("daemonScheduler")).toInstance(daemonScheduler);
            // the proxies whose forwarded-for headers Netty-based inputs trust
            bind(new TypeLiteral<Set<org.graylog2.utilities.IpSubnet>>() {}).annotatedWith(Names.named("trusted_proxies")).toInstance(Set.of());
            // the sets that plug-ins add to, declared here so that they exist when empty
            Multibinder.newSetBinder(binder(), Migration.class);
            Multibinder.newSetBinder(binder(), Periodical.class);
            // the job scheduler runs the due triggers of the jobs that plug-ins register with addSchedulerJob
            Multibinder.newSetBinder(binder(), Service.class).addBinding().to(org.zennoren.scheduler.JobSchedulerService.class);
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.zennoren.scheduler.Job.Factory<? extends org.zennoren.scheduler.Job>>() {},
                    Names.named(PluginModule.SCHEDULER_JOB_FACTORIES));
            // the event processors that plug-ins register with addEventProcessor (run by EventProcessorEngine), the
            // search types they add to event searches, and the host's one metric registry
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.zennoren.events.processor.EventProcessor.Factory<? extends org.zennoren.events.processor.EventProcessor>>() {},
                    Names.named(PluginModule.EVENT_PROCESSOR_FACTORIES));
            Multibinder.newSetBinder(binder(), org.zennoren.events.processor.aggregation.EventQuerySearchTypeSupplier.class);
            // the event modifiers that plug-ins register with addEventModifier (run by EventProcessorEngine on each event)
            Multibinder.newSetBinder(binder(), org.zennoren.events.processor.modifier.EventModifier.class);
            bind(com.codahale.metrics.MetricRegistry.class).toInstance(new com.codahale.metrics.MetricRegistry());
            final Multibinder<NamedType> namedTypes = Multibinder.newSetBinder(binder(), NamedType.class);
            // the scheduler's own repeating schedule, which stored job triggers name
            namedTypes.addBinding().toInstance(
                    new NamedType(org.zennoren.scheduler.schedule.IntervalJobSchedule.class, org.zennoren.scheduler.schedule.IntervalJobSchedule.TYPE_NAME));
            // the host's message table widget configuration, which stored views name by the widget type
            namedTypes.addBinding().toInstance(new NamedType(
                    org.zennoren.plugins.views.search.views.widgets.messagelist.MessageListConfigDTO.class, "messages"));
            // the host's own lookup adapter and cache configuration types, which stored tables and content bundles name
            namedTypes.addBinding().toInstance(
                    new NamedType(org.graylog2.lookup.adapters.CSVFileDataAdapter.Config.class, org.graylog2.lookup.adapters.CSVFileDataAdapter.NAME));
            namedTypes.addBinding().toInstance(
                    new NamedType(org.graylog2.lookup.caches.CaffeineLookupCache.Config.class, org.graylog2.lookup.caches.CaffeineLookupCache.NAME));
            // views that live outside the views collection, by id prefix (none in the host example)
            MapBinder.newMapBinder(binder(), String.class, org.zennoren.plugins.views.search.views.ViewResolver.class);
            Multibinder.newSetBinder(binder(), PluginPermissions.class);
            Multibinder.newSetBinder(binder(), org.graylog2.plugin.PluginMetaData.class);
            // the entity scopes that plug-ins add to (addEntityScope), with the host's default scope
            Multibinder.newSetBinder(binder(), org.graylog2.database.entities.EntityScope.class).addBinding()
                    .to(org.graylog2.database.entities.DefaultEntityScope.class);
            Multibinder.newSetBinder(binder(), org.zennoren.grn.GRNTypeProvider.class);
            // the descriptor providers by GRN type (addGRNType), declared here so that the map exists when empty
            MapBinder.newMapBinder(binder(), org.zennoren.grn.GRNType.class, org.zennoren.grn.GRNDescriptorProvider.class);
            // the content pack facades by entity type (addEntityFacade), declared here so that the map exists when empty
            MapBinder.newMapBinder(binder(), new TypeLiteral<org.graylog2.contentpacks.model.ModelType>() {},
                    new TypeLiteral<org.graylog2.contentpacks.facades.EntityFacade<?>>() {});
            // the host's own CEF codec, which inputs of the plug-ins decode with
            install(new PluginModule() {
                @Override
                protected void configure() {
                    addCodec("CEF", org.zennoren.plugins.cef.codec.CEFCodec.class);
                }
            });
            bind(java.time.Clock.class).toInstance(java.time.Clock.systemUTC());
            // the scheduler's clock: the system clock, unless a module sets another
            OptionalBinder.newOptionalBinder(binder(), org.zennoren.scheduler.clock.JobSchedulerClock.class)
                    .setDefault().toInstance(org.zennoren.scheduler.clock.JobSchedulerClock.system());
            // the search server's index calls (kept in memory here), the pipeline functions that plug-ins add by name
            // and the message processors (run on what inputs read)
            OptionalBinder.newOptionalBinder(binder(), org.graylog2.indexer.indices.IndicesAdapter.class)
                    .setDefault().to(HostIndicesAdapter.class);
            final MapBinder<String, org.zennoren.plugins.pipelineprocessor.ast.functions.Function<?>> functions =
                    MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                            new TypeLiteral<org.zennoren.plugins.pipelineprocessor.ast.functions.Function<?>>() {});
            functions.addBinding(org.zennoren.plugins.pipelineprocessor.functions.messages.HasField.NAME)
                    .to(org.zennoren.plugins.pipelineprocessor.functions.messages.HasField.class);
            functions.addBinding(org.zennoren.plugins.pipelineprocessor.functions.messages.SetField.NAME)
                    .to(org.zennoren.plugins.pipelineprocessor.functions.messages.SetField.class);
            Multibinder.newSetBinder(binder(), org.graylog2.plugin.messageprocessors.MessageProcessor.class);
            Multibinder.newSetBinder(binder(), org.graylog2.plugin.messageprocessors.MessageProcessor.Descriptor.class);
            // where inputs put what they read, unless a module brings its own
            OptionalBinder.newOptionalBinder(binder(), org.graylog2.plugin.buffers.InputBuffer.class)
                    .setDefault().to(HostInputBuffer.class);
            install(new com.google.inject.assistedinject.FactoryModuleBuilder().build(org.zennoren.security.GranteeAuthorizer.Factory.class));
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.zennoren.security.authservice.AuthServiceBackend.Factory<? extends org.zennoren.security.authservice.AuthServiceBackend>>() {});
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.zennoren.security.authservice.ProvisionerAction.Factory<? extends org.zennoren.security.authservice.ProvisionerAction>>() {});
            Multibinder.newSetBinder(binder(), PluginAuditEventTypes.class);
            // the output types (OutputRegistry runs them), lookup data adapter types, event notification types and
            // legacy alarm callbacks that plug-ins register
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.graylog2.plugin.outputs.MessageOutput.Factory2<? extends org.graylog2.plugin.outputs.MessageOutput>>() {});
            MapBinder.newMapBinder(binder(), String.class, org.graylog2.plugin.lookup.LookupDataAdapter.Factory.class);
            MapBinder.newMapBinder(binder(), String.class, org.zennoren.events.notifications.EventNotification.Factory.class);
            Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends org.graylog2.plugin.alarms.callbacks.AlarmCallback>>() {});
            // the host's MCP server: the tools and schema modules that plug-ins register, served under /api/mcp
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.zennoren.mcp.server.Tool<?, ?>>() {});
            Multibinder.newSetBinder(binder(), com.github.victools.jsonschema.generator.Module.class);
            final Multibinder<Class<?>> restResources = Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(PluginModule.REST_RESOURCES));
            restResources.addBinding().toInstance(org.zennoren.mcp.server.McpResource.class);
            // the host's telemetry: the data providers and metric suppliers that plug-ins register, served under /api/telemetry
            Multibinder.newSetBinder(binder(), org.graylog2.telemetry.TelemetryDataProvider.class);
            MapBinder.newMapBinder(binder(), String.class,
                    org.graylog2.telemetry.scheduler.TelemetryMetricSupplier.class, Names.named(PluginModule.TELEMETRY_METRIC_PROVIDERS));
            restResources.addBinding().toInstance(org.graylog2.telemetry.rest.TelemetryResource.class);
            MapBinder.newMapBinder(binder(), org.graylog2.audit.AuditEventType.class, org.graylog2.audit.formatter.AuditEventFormatter.class);
            Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(PluginModule.SYSTEM_REST_RESOURCES));
            Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends DynamicFeature>>() {}, Names.named(PluginModule.JERSEY_DYNAMIC_FEATURES));
            Multibinder.newSetBinder(binder(), new TypeLiteral<Class<? extends ExceptionMapper<?>>>() {}, Names.named(PluginModule.JERSEY_EXCEPTION_MAPPERS));
            Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {}, Names.named(PluginModule.JERSEY_ADDITIONAL_COMPONENTS));
            // the system jobs that plug-ins register (addSystemSchedulerJob), by config type
            MapBinder.newMapBinder(binder(), new TypeLiteral<String>() {},
                    new TypeLiteral<org.zennoren.scheduler.system.SystemJob.Factory<?>>() {}, Names.named(PluginModule.SYSTEM_JOB_FACTORIES));
            // the registry of data nodes: this host manages none
            bind(new TypeLiteral<org.graylog2.cluster.nodes.NodeService<org.graylog2.cluster.nodes.DataNodeDto>>() {})
                    .toInstance(java.util.Map::of);
            // the handlers that resolve search parameter bindings, by binding type
            MapBinder.newMapBinder(binder(), String.class, org.zennoren.plugins.views.search.Parameter.BindingHandler.class)
                    .addBinding(org.zennoren.plugins.views.search.Parameter.ValueBinding.NAME).to(org.zennoren.plugins.views.search.ValueBindingHandler.class);
        }

        /** The registry of server nodes: this host is the only one. */
        @Provides
        @Singleton
        org.graylog2.cluster.nodes.NodeService<org.graylog2.cluster.nodes.ServerNodeDto> serverNodes(NodeId nodeId) {
            final var node = new org.graylog2.cluster.nodes.ServerNodeDto(nodeId.getNodeId(), "http://127.0.0.1");
            return () -> Map.of(nodeId.getNodeId(), node);
        }

        /** The boss event loop of Netty-based inputs, started on first use. */
        @Provides
        @Singleton
        io.netty.channel.EventLoopGroup bossEventLoopGroup() {
            return new org.graylog2.inputs.transports.netty.EventLoopGroupFactory().create(1, "host-netty-boss");
        }

        /** The version of the search server that the plug-ins adapt to: setting "search_version", e.g. "OpenSearch:2.19.0". */
        @Provides
        @org.graylog2.storage.DetectedSearchVersion
        org.graylog2.storage.SearchVersion detectedSearchVersion() {
            return org.graylog2.storage.SearchVersion.decode(settings.get("search_version", "OpenSearch:2.19.0"));
        }

        @Provides
        @Singleton
        ObjectMapper objectMapper(Set<NamedType> subtypes) {
            final ObjectMapper objectMapper = new ObjectMapper()
                    .registerModule(new Jdk8Module())
                    .registerModule(new JavaTimeModule())
                    .registerModule(new JodaModule())
                    .registerModule(new GuavaModule())
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
            objectMapper.registerSubtypes(subtypes.toArray(new NamedType[0]));
            // semantic versions are written as their string ("1.2.3"), which is how they are read back
            objectMapper.registerModule(new com.fasterxml.jackson.databind.module.SimpleModule("host-semver")
                    .addSerializer(com.github.zafarkhaja.semver.Version.class, com.fasterxml.jackson.databind.ser.std.ToStringSerializer.instance));
            return objectMapper;
        }

        @Provides
        @Singleton
        NodeId nodeId() {
            final Path file = settings.nodeIdFile();
            try {
                if (Files.exists(file)) {
                    return new SimpleNodeId(Files.readString(file).trim());
                }
                final String id = UUID.randomUUID().toString();
                if (file.getParent() != null) {
                    Files.createDirectories(file.getParent());
                }
                Files.writeString(file, id);
                return new SimpleNodeId(id);
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read or write the node id file " + file, e);
            }
        }

        @Provides
        ClusterId clusterId(ClusterConfigService clusterConfigService) {
            return clusterConfigService.get(ClusterId.class);
        }

        @Provides
        DefaultSecurityManager defaultSecurityManager(SecurityManager securityManager) {
            return (DefaultSecurityManager) securityManager;
        }

        @Provides
        @Singleton
        SecurityManager securityManager() {
            final SimpleAccountRealm realm = new SimpleAccountRealm("host") {
                {
                    add(new SimpleAccount(settings.rootUsername(), settings.rootPassword(), getName(),
                            Set.of("admin"), Set.of(new WildcardPermission("*"))));
                }
            };
            final DefaultSecurityManager securityManager = new DefaultSecurityManager(realm);
            // subjects built for a stored user's id (automated jobs) get the permissions of the user's roles
            ((org.apache.shiro.authz.ModularRealmAuthorizer) securityManager.getAuthorizer()).setRealms(List.of(realm, new HostUserRolesRealm(new org.graylog2.shared.users.UserService(mongoConnection),
                    new org.graylog2.users.RoleService(mongoConnection))));
            // each request logs in anew from its basic auth header: no sessions
            final DefaultSessionStorageEvaluator sessionStorage = new DefaultSessionStorageEvaluator();
            sessionStorage.setSessionStorageEnabled(false);
            ((DefaultSubjectDAO) securityManager.getSubjectDAO()).setSessionStorageEvaluator(sessionStorage);
            SecurityUtils.setSecurityManager(securityManager);
            return securityManager;
        }
    }

    /** Posts every cluster event on the node's own event bus. */
    public static final class ClusterEventRelay {
        private final EventBus serverEventBus;

        ClusterEventRelay(EventBus serverEventBus) {
            this.serverEventBus = serverEventBus;
        }

        @com.google.common.eventbus.Subscribe
        public void relay(Object event) {
            if (!(event instanceof com.google.common.eventbus.DeadEvent)) {
                serverEventBus.post(event);
            }
        }
    }
}
