/*
 * Builds headless Chrome drivers for rendering. create() takes the shared driver service, starts
 * it if it is not running, and opens a new driver on it. The driver's options point Chrome at a
 * fresh user-data directory for that session. Startup and connection failures become
 * StartupErrorException, carrying the service's captured output. Each returned driver deletes its
 * user-data directory when closed.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeDriverFactory {
    private static final Logger LOG = LoggerFactory.getLogger(ChromeDriverFactory.class);
    private final ReportPluginConfiguration pluginConfiguration;
    private final ReportingPaths reportingBinaries;

    /**
     * The service and its output buffer come from one holder, so the output read after a start or
     * a failure belongs to that same service.
     */
    private final LoggingChromeDriverService loggingChromeDriverService;

    @Inject
    public ChromeDriverFactory(ReportPluginConfiguration pluginConfiguration, ReportingPaths reportingBinaries, LoggingChromeDriverService loggingChromeDriverService) {
        this.pluginConfiguration = pluginConfiguration;
        this.reportingBinaries = reportingBinaries;
        this.loggingChromeDriverService = loggingChromeDriverService;
    }

    /**
     * sessionDataPath becomes --user-data-dir, giving each driver its own profile directory.
     */
    private ChromeOptions createChromeOptions(String sessionDataPath) {
        String headlessShellPath = reportingBinaries.headlessShell();
        ChromeOptions chromeOptions = new ChromeOptions();
        // An empty headless shell path leaves the binary unset, so the driver's default browser
        // lookup applies.
        if(!"".equals(headlessShellPath)) {
            chromeOptions.setBinary(headlessShellPath);
        }

        if (pluginConfiguration.acceptInsecureCerts()) {
            chromeOptions.setAcceptInsecureCerts(true);
        }

        if (pluginConfiguration.getDisableSandbox()) {
            chromeOptions.addArguments("--no-sandbox");
        }

        // Fixed flags run the browser headless with background features off.
        // --enable-logging=stderr routes browser logs to the process output.
        Stream.of(
                "--headless",
                "--disable-gpu",
                "--disable-extensions",
                "--disable-notifications",
                "--disable-plugins-discovery",
                "--disable-sync",
                "--disable-translate",
                "--disable-background-networking",
                "--disable-default-apps",
                "--no-experiments",
                "--no-first-run",
                "--log-level=3",
                "--enable-logging=stderr",
                "--disable-dev-shm-usage",
                "--disable-cookie-encryption",
                "--incognito",
                "--user-data-dir="+sessionDataPath
        ).forEach(chromeOptions::addArguments);

        return chromeOptions;
    }
    
    public ChromeDriver create(){
        ChromeDriverService chromeDriverService = loggingChromeDriverService.getChromeDriverService();

        // A random UUID keeps concurrent sessions apart, e.g. <sessionData>/reporting-3f2a…; the
        // same path is later handed to the driver so it can be deleted on close.
        final Path instanceSessionDataPath = reportingBinaries.sessionData().resolve("reporting-" + UUID.randomUUID());
        final ChromeOptions chromeOptions = createChromeOptions(instanceSessionDataPath	.toString());

        try {
            // The service is shared between drivers, so it is started only on the first call or
            // after it stops; later calls reuse the running process.
            if(!chromeDriverService.isRunning()) {
                // Clearing the buffer before start means the debug line, and any startup error,
                // hold only this start's output.
                loggingChromeDriverService.getLogFile().reset();
                chromeDriverService.start();
                LOG.debug("Done starting Chromedriver. Output: " + loggingChromeDriverService.getLogFile().toString(StandardCharsets.UTF_8));
            }
            return new ChromeDriverWithCleanup(chromeDriverService, chromeOptions, instanceSessionDataPath);
        } catch (WebDriverException | IOException startupException) {
            String logFile = loggingChromeDriverService.getLogFile().toString(StandardCharsets.UTF_8);
            throw new StartupErrorException(startupException, logFile);
        }
    }

    private static class ChromeDriverWithCleanup extends ChromeDriver {
        private final Path sessionDataPath;

        public ChromeDriverWithCleanup(ChromeDriverService service, ChromeOptions options, Path sessionDataPath) {
            super(service, options);
            this.sessionDataPath = sessionDataPath;
        }

        @Override
        public void close() {
            // The browser closes first so its directory is no longer in use when deleted. A failed
            // delete is rethrown as an unchecked exception after the browser has already closed.
            super.close();
            try {
                FileUtils.deleteDirectory(sessionDataPath.toFile());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
