// Stand-in for the host server that loads the plug-ins: that server is not part of this project.
package org.graylog2.host;

import com.google.inject.Module;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Starts the host example: java org.graylog2.host.HostMain [settings file, default host.conf]. */
public final class HostMain {
    private static final Logger LOG = LoggerFactory.getLogger(HostMain.class);

    private HostMain() {
    }

    public static void main(String[] args) throws Exception {
        final HostSettings settings;
        try {
            settings = HostSettings.load(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        final List<Module> modules = HostInjector.loadPluginModules(settings);
        final HostInjector host = new HostInjector(settings, modules);
        final CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            host.close();
            stopped.countDown();
        }));
        final int port = host.start();
        LOG.info("Host started on http://{}:{}", settings.httpBindAddress(), port);
        stopped.await();
    }
}
