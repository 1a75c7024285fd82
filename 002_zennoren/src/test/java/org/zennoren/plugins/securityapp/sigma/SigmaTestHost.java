/*
 * Gives the Sigma tests one helper that builds and starts a host, plus the plain Sigma rule text
 * they all start from. The caller owns the returned host and must close it, as each test class
 * does in its @AfterAll. Git clones are placed under the given data directory, so every host keeps
 * its files in its own temporary folder.
 */
package org.zennoren.plugins.securityapp.sigma;

import org.graylog2.host.HostInjector;
import org.graylog2.host.HostSettings;
import org.graylog2.plugin.PluginConfigBean;
import org.graylog2.plugin.PluginModule;
import org.zennoren.plugins.securityapp.SecurityAppConfiguration;
import org.zennoren.plugins.license.LicensePluginModule;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCache;
import org.zennoren.plugins.securityapp.mitre.service.EventSourceProductCacheImpl;
import org.zennoren.plugins.views.search.searchfilters.db.SearchFiltersReFetcher;
import org.zennoren.plugins.views.search.searchfilters.model.UsedSearchFilter;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The host with the licence plug-in and SigmaModule joined as EnterprisePlugin joins them, and what
 * other modules of the program give SigmaModule: the security app settings and event source product
 * cache (SecurityAppModule) and the search filter re-fetcher (the search filters module, here one
 * that is turned off).
 */
public final class SigmaTestHost {
    /**
     * A plain Sigma detection rule with level high, two tags and product windows. Tests derive
     * other rules from it by replacing its title and id. The doubled backslash in the Java source
     * is one backslash in the YAML, and it stays literal inside the single-quoted value.
     */
    public static final String RULE_SOURCE = """
            title: Whoami Execution
            id: 6e1f0c41-8f5c-4bb0-9d0a-1a2b3c4d5e6f
            status: experimental
            description: Detects the execution of whoami
            level: high
            tags:
              - attack.discovery
              - attack.t1033
            logsource:
              product: windows
              category: process_creation
            detection:
              selection:
                Image|endswith: '\\whoami.exe'
              condition: selection
            """;

    /**
     * Only static members, so the class is not meant to be instantiated.
     */
    private SigmaTestHost() {
    }

    public static HostInjector start(Path dataDir) {
        // sigma_git_repository_dir is set inside dataDir, so repositories cloned by
        // GitRepositoryServiceTest stay in that test's temporary directory.
        final HostInjector host = new HostInjector(HostSettings.of(Map.of(
                "root_password", "test-password",
                "http_port", "0",
                "data_dir", dataDir.toString(),
                "password_secret", "test-password-secret-0123456789",
                "sigma_git_repository_dir", dataDir.resolve("sigma-repos").toString())),
                List.of(new LicensePluginModule(), new SigmaModule(), new PluginModule() {
                    // Registers a default SecurityAppConfiguration as a config bean so the host
                    // can inject the security app settings.
                    @Override
                    public Set<? extends PluginConfigBean> getConfigBeans() {
                        return Set.of(new SecurityAppConfiguration());
                    }

                    @Override
                    protected void configure() {
                        bind(EventSourceProductCache.class).to(EventSourceProductCacheImpl.class);
                        // A re-fetcher that returns the stored filters unchanged and reports that
                        // it is turned off.
                        bind(SearchFiltersReFetcher.class).toInstance(new SearchFiltersReFetcher() {
                            @Override
                            public List<UsedSearchFilter> reFetch(List<UsedSearchFilter> storedInSearch) {
                                return storedInSearch;
                            }

                            @Override
                            public boolean turnedOn() {
                                return false;
                            }
                        });
                    }
                }));
        // Started before it is returned, so callers can call getInstance straight away.
        host.start();
        return host;
    }
}
