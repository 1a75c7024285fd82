/*
 * Builds the Chrome driver service once, lazily. The service launches the driver through a wrapper
 * executable, passing the chromedriver and headless shell paths as environment variables. Its
 * output is sent to an in-memory buffer, and the two are bundled as a LoggingChromeDriverService.
 * Because the provider is a singleton and the build is memoized, every injection gets the same
 * service and buffer.
 */
package org.zennoren.plugins.report.render.pdf;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import com.google.inject.Provider;
import jakarta.inject.Singleton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.Supplier;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.openqa.selenium.chrome.ChromeDriverService;

@Singleton
class LoggingChromeDriverServiceProvider implements Provider<LoggingChromeDriverService> {
    private final Supplier<LoggingChromeDriverService> loggingChromeDriverServiceSupplier;

    @Inject
    LoggingChromeDriverServiceProvider(ReportPluginConfiguration pluginConfiguration, ReportingPaths reportingPaths) {
        final File wrapperExecutable = reportingPaths.chromedriverWrapper();
        // Configuration and the wrapper path are read in the constructor. The service itself is
        // built only on the first get(), and that result is reused afterwards.
        final Integer renderEnginePort = pluginConfiguration.getRenderEnginePort();
        this.loggingChromeDriverServiceSupplier = Suppliers.memoize(() -> {
            final ChromeDriverService.Builder builder = new ChromeDriverService.Builder()
                    .usingDriverExecutable(wrapperExecutable)
                    .withEnvironment(ImmutableMap.of("CHROMEDRIVER", reportingPaths.chromedriver(), "HEADLESS_SHELL", reportingPaths.headlessShell()))
                    .withSilent(true);
            final ChromeDriverService chromeDriverService;
            // A configured port is used as is; a null port lets the builder pick any free port.
            if (renderEnginePort != null) {
                chromeDriverService = builder.usingPort(renderEnginePort).build();
            } else {
                chromeDriverService = builder.usingAnyFreePort().build();
            }
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // This buffer is what ChromeDriverFactory clears before starting the service and reads
            // for its debug log and startup errors.
            chromeDriverService.sendOutputTo(outputStream);
            return new LoggingChromeDriverService(chromeDriverService, outputStream);
        });
    }

    @Override
    public LoggingChromeDriverService get() {
        return this.loggingChromeDriverServiceSupplier.get();
    }
}
