/*
 * Builds one fixed set of headless Chrome options when the factory is constructed. It then creates
 * ChromeDriver sessions that all share the single ChromeDriverService held by the injected
 * LoggingChromeDriverService. create() starts that service only when it is not already running,
 * and first clears its captured output so the log shows only that start. If starting the service
 * or opening a session fails, the error is rethrown as StartupErrorException together with the
 * captured output.
 */
package org.zennoren.plugins.report.render;

import java.io.IOException;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.pdf.StartupErrorException;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChromeDriverFactory {
    private final static Logger LOG = LoggerFactory.getLogger(ChromeDriverFactory.class);

    private final ChromeOptions chromeOptions;
    private final LoggingChromeDriverService loggingChromeDriverService;

    @Inject
    public ChromeDriverFactory(ReportPluginConfiguration pluginConfiguration,
                               @Named("data_dir") Path dataDir,
                               @Named("headless_shell_path") String headlessShellPath,
                               LoggingChromeDriverService loggingChromeDriverService) {
        this.loggingChromeDriverService = loggingChromeDriverService;

        // The browser profile lives under the reports folder of the data directory. The path is
        // made absolute so the argument passed to the browser does not depend on the working
        // directory.
        Path cacheDir = dataDir.resolve("reports").toAbsolutePath();
        Path sessionDataPath = cacheDir.resolve("headless");

        final ChromeOptions chromeOptions = new ChromeOptions();
        // An empty path means the browser binary is not overridden. HeadlessShellPathProvider
        // returns an empty path on macOS.
        if (!"".equals(headlessShellPath)) {
            chromeOptions.setBinary(headlessShellPath);
        }

        if (pluginConfiguration.acceptInsecureCerts()) {
            chromeOptions.setAcceptInsecureCerts(true);
        }

        if (pluginConfiguration.getDisableSandbox()) {
            chromeOptions.addArguments("--no-sandbox");
        }

        // Every session this factory creates uses the same flags, including the same user data
        // directory.
        Stream
                .of("--headless",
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
                        "--user-data-dir=" + sessionDataPath
                )
                .forEach(chromeOptions::addArguments);

        this.chromeOptions = chromeOptions;
    }

    public ChromeDriver create() {
        final ChromeDriverService chromeDriverService = loggingChromeDriverService.getChromeDriverService();
        try {
            // The service is shared, so it is started only once; later calls attach new sessions
            // to the running service.
            if (!chromeDriverService.isRunning()) {
                // Clearing the buffer drops output from earlier runs, so both the debug line and
                // any error report show only this start attempt.
                loggingChromeDriverService.getLogFile().reset();
                chromeDriverService.start();
                LOG.debug("Done starting Chromedriver. Output: " + loggingChromeDriverService.getLogFile().toString());
            }

            return new ChromeDriver(chromeDriverService, chromeOptions);
        } catch (WebDriverException | IOException startupException) {
            final String logFile = loggingChromeDriverService.getLogFile().toString();
            throw new StartupErrorException(startupException, logFile);
        }
    }
}
