// Stand-in for the host server that loads the plug-ins: that server is not part of this project.
package org.graylog2.host;

import com.google.inject.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

/** Starts the host example: java org.graylog2.host.HostMain [settings file, default host.conf]. */
public final class HostMain {
    private static final Logger LOG = LoggerFactory.getLogger(HostMain.class);

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        HostSettings settings;
        try {
            settings = HostSettings.load(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        // no content hub named: the host serves one from the files of a folder and points the setting at it
        ContentHubReplacement hub = null;
        if (settings.get("illuminate_hub_base_uri", "").isBlank()) {
            final Path folder = Path.of(settings.get("illuminate_hub_replacement_dir", settings.dataDir().resolve("illuminate-hub").toString()));
            Files.createDirectories(folder);
            hub = new ContentHubReplacement(folder, settings.get("illuminate_hub_index_base", "index/v3"));
            final Map<String, String> values = new TreeMap<>(settings.asMap());
            values.put("illuminate_hub_base_uri", hub.url());
            settings = HostSettings.of(values);
            LOG.info("Serving the content hub from the files of {} on {}", folder.toAbsolutePath(), hub.url());
        }
        final List<Module> modules = HostInjector.loadPluginModules(settings);
        final HostInjector host = new HostInjector(settings, modules);
        final CountDownLatch stopped = new CountDownLatch(1);
        final ContentHubReplacement startedHub = hub;
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.close();
            if (startedHub != null) {
                startedHub.close();
            }
            stopped.countDown();
        }));
        final int port = host.start();
        LOG.info("Host started on http://{}:{}", settings.httpBindAddress(), port);
        stopped.await();
    }
}
