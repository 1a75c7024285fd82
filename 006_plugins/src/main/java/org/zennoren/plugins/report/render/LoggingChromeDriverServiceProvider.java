/*
 * Builds the single ChromeDriverService used for rendering, lazily on the first get(). The service
 * launches a wrapper script from the bin directory rather than chromedriver itself. It passes the
 * chromedriver and headless shell paths to that script in the CHROMEDRIVER and HEADLESS_SHELL
 * environment variables. The service's output is captured in a byte buffer.
 */
package org.zennoren.plugins.report.render;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.function.Supplier;

import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.openqa.selenium.chrome.ChromeDriverService;

@Singleton
class LoggingChromeDriverServiceProvider implements Provider<LoggingChromeDriverService> {

    /**
     * Package-visible so that RemoteBrowserService.checkBinaries checks the same wrapper file that
     * this provider launches.
     */
    final static String CHROMEDRIVER_WRAPPER = "chromedriver_start.sh";

    private final Supplier<LoggingChromeDriverService> loggingChromeDriverServiceSupplier;

    @Inject
    LoggingChromeDriverServiceProvider(ReportPluginConfiguration pluginConfiguration,
                                       @Named("chromedriver_path") String chromedriverPath,
                                       @Named("headless_shell_path") String headlessShellPath,
                                       @Named("bin_dir") Path rawBinPath) {

        final Path binPath = rawBinPath.toAbsolutePath();

        final File wrapperExecutable = binPath.resolve(CHROMEDRIVER_WRAPPER).toFile();
        final Integer renderEnginePort = pluginConfiguration.getRenderEnginePort();
        // Memoizing makes every get() return the same instance. As a result, every
        // ChromeDriverFactory shares one service and one log buffer.
        loggingChromeDriverServiceSupplier = Suppliers.memoize(() -> {
            final ChromeDriverService.Builder builder = new ChromeDriverService.Builder()
                    .usingDriverExecutable(wrapperExecutable)
                    .withEnvironment(ImmutableMap.of("CHROMEDRIVER", chromedriverPath,
                            "HEADLESS_SHELL", headlessShellPath))
                    .withSilent(true);

            final ChromeDriverService chromeDriverService;
            // A configured port fixes where the driver listens. With no port configured, any free
            // port is chosen when the service is built.
            if (renderEnginePort != null) {
                chromeDriverService = builder.usingPort(renderEnginePort).build();
            } else {
                chromeDriverService = builder.usingAnyFreePort().build();
            }

            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Output is kept in memory rather than written to a file. It keeps growing until
            // ChromeDriverFactory clears it before a start.
            chromeDriverService.sendOutputTo(outputStream);
            return new LoggingChromeDriverService(chromeDriverService, outputStream);
        });
    }

    @Override
    public LoggingChromeDriverService get() {
        return loggingChromeDriverServiceSupplier.get();
    }
}
