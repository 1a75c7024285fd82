/*
 * Renders one report to PDF through a browser session, in the order renderReport fixes. It checks
 * the executables, then refuses to run as root unless sandboxing is disabled. It opens the render
 * base URI and sets the authentication cookie, then loads the report's render page. It polls until
 * the page marks completion or shows an error, and finally prints using the page size and
 * orientation from the report's saved layout. The ChromeDriver comes from a memoized supplier: it
 * is created on the first driver() call, and every later step and close() use that same session.
 */
package org.zennoren.plugins.report.render;

import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.report.api.ReportLayout;
import org.zennoren.plugins.report.api.ReportService;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.chromedriver.ChromeDriverException;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Tools;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.Pdf;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.html5.LocalStorage;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.print.PageSize;
import org.openqa.selenium.print.PrintOptions;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.openqa.selenium.support.ui.FluentWait;
import org.openqa.selenium.support.ui.Wait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives one browser session: it logs in by cookie, opens the report's render page, waits for it,
 * and prints it to PDF. close() ends the driver session and its browser.
 */
class RemoteBrowserService implements Closeable {
    private static final String SANDBOX_DESIGN_URL = "https://chromium.googlesource.com/chromium/src/+/master/docs/design/sandbox.md";
    private final static Logger LOG = LoggerFactory.getLogger(RemoteBrowserService.class);

    /**
     * Read for the root check and for a warning at print time. ChromeDriverFactory turns the same
     * setting into --no-sandbox.
     */
    private final boolean disableSandbox;
    private final URI reportRenderUri;
    private final NotificationService notificationService;
    private final ReportService reportService;
    private final String chromedriverPath;
    private final String headlessShellPath;
    private final Path binPath;
    private final Supplier<ChromeDriver> driverSupplier;
    /**
     * Number of seconds waitForRenderComplete keeps polling before it gives up.
     */
    private final int reportsRenderTimeout;

    /**
     * Set in connectDriver from the live driver; null before that call.
     */
    private LocalStorage localStorage;

    @Inject
    public RemoteBrowserService(ReportPluginConfiguration pluginConfiguration,
                                NotificationService notificationService,
                                ReportService reportService,
                                ChromeDriverFactory chromeDriverFactory,
                                @Named("chromedriver_path") String chromedriverPath,
                                @Named("headless_shell_path") String headlessShellPath,
                                @Named("bin_dir") Path binPath) {
        this.disableSandbox = pluginConfiguration.getDisableSandbox();
        this.reportsRenderTimeout = pluginConfiguration.getGenerationTimeout();
        this.reportRenderUri = pluginConfiguration.getRenderUri();
        this.notificationService = notificationService;
        this.reportService = reportService;

        this.chromedriverPath = chromedriverPath;
        this.headlessShellPath = headlessShellPath;
        this.binPath = binPath;

        // Memoizing delays create() until the first driver() call, which comes after checkBinaries
        // and the root check pass. That one driver is then kept for the rest of this instance's
        // life.
        this.driverSupplier = Suppliers.memoize(chromeDriverFactory::create);
    }

    /**
     * Overrides the PageSize getters so that printing uses the report layout's height and width
     * exactly as given.
     */
    public class ReportPageSize extends PageSize {
        private final double height;
        private final double width;

        public ReportPageSize(double height, double width) {
            this.height = height;
            this.width = width;
        }

        @Override
        public double getHeight() {
            return height;
        }

        @Override
        public double getWidth() {
            return width;
        }
    }

    private PrintOptions fromReportConfiguration(ReportConfiguration reportConfiguration) {
        final PrintOptions printOptions = new PrintOptions();
        // A report without a layout uses ReportLayout.defaultOptions(). Any orientation other than
        // LANDSCAPE prints as portrait.
        final ReportLayout layout = Optional.ofNullable(reportConfiguration.layout()).orElse(ReportLayout.defaultOptions());
        printOptions.setOrientation(layout.orientation().equals(ReportLayout.LayoutOrientation.LANDSCAPE) ? PrintOptions.Orientation.LANDSCAPE : PrintOptions.Orientation.PORTRAIT);
        // The constructor takes height first and width second, matching the order of the getters
        // it overrides.
        printOptions.setPageSize(new ReportPageSize(layout.height(), layout.width()));
        return printOptions;
    }

    /**
     * Checks that the wrapper script, chromedriver and headless shell exist and are executable.
     * An empty headless shell path, as on macOS, is not checked. Every problem is collected first,
     * so one exception lists them all.
     */
    private void checkBinaries() throws ReportingBinariesErrorConditionException {
        final Collection<File> binaries = ImmutableList.of(
                binPath.toAbsolutePath().resolve(LoggingChromeDriverServiceProvider.CHROMEDRIVER_WRAPPER).toFile(),
                new File(chromedriverPath),
                new File(headlessShellPath));

        // Each file produces at most one message. A missing file is reported in preference to a
        // file that is not executable, and files that pass map to null and are dropped.
        final List<String> errors = binaries.stream()
                // An empty path leaves the browser binary unset (see ChromeDriverFactory), so
                // there is no file to check.
                .filter(file -> !file.getPath().isEmpty())
                .map(file -> {
                    if (!file.exists()) {
                        return "Needed executable " + file + " does not exist.";
                    }
                    if (!file.canExecute()) {
                        return "Needed executable " + file + " is not executable.";
                    }
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());

        if (!errors.isEmpty()) {
            throw new ReportingBinariesErrorConditionException(errors);
        }
    }

    /**
     * A failed binary check throws before any browser starts. The report configuration is loaded
     * only after the page has rendered, and is used only to build the print options.
     */
    byte[] renderReport(String reportId, WebSession session) throws IOException, ChromeDriverException, ReportingBinariesErrorConditionException {
        checkBinaries();
        connectDriver();
        initializeSession(session);
        visit("/reports/" + reportId + "/render");
        waitForRenderComplete();

        ReportConfiguration reportConfiguration = reportService.load(reportId);
        PrintOptions printOptions = fromReportConfiguration(reportConfiguration);
        return getPdf(printOptions);
    }

    private ChromeDriver driver() {
        return driverSupplier.get();
    }

    private void connectDriver() throws IOException {
        // The check compares the JVM's user.name property with "root".
        final Boolean isRunningAsRoot = System.getProperty("user.name").equals("root");
        // Example: running as root with report_disable_sandbox false publishes a notification and
        // throws IOException before any driver is created.
        if (isRunningAsRoot && !disableSandbox) {
            final String title = "Unable to start reporting engine";
            final String description = "For security reasons report generation shouldn't run as root user. " +
                    "Use the server option \"report_disable_sandbox = true\" to allow it anyway. " +
                    "More information about the sandbox design: " + SANDBOX_DESIGN_URL;
            LOG.error(description);
            sendSystemNotification(title, description);
            throw new IOException("Unable to create sandbox as root user.");
        }

        // This first driver() call opens the session through ChromeDriverFactory.create, which can
        // throw StartupErrorException.
        localStorage = driver().getLocalStorage();

        LOG.debug("Current Chromedriver session: " + driver().getSessionId());
        // The cast assumes that the driver's command executor is an HttpCommandExecutor.
        LOG.debug("Chromedriver backend URL: " + ((HttpCommandExecutor) driver().getCommandExecutor()).getAddressOfRemoteServer());
    }

    @Override
    public void close() {
        try {
            // If the session is already gone or the browser cannot be reached, the error is logged
            // and close returns normally. The caller's cleanup then still runs.
            driver().quit();
        } catch (NoSuchSessionException | UnreachableBrowserException e) {
            LOG.error("Failed to shutdown report render engine, process unavailable.");
        }
    }

    /**
     * Collects the browser console entries as strings, to attach to the exception raised when
     * rendering fails or times out.
     */
    private List<String> browserLogs() {
        final LogEntries logs = driver().manage().logs().get("browser");
        return logs.getAll().stream()
                .map(LogEntry::toString)
                .collect(Collectors.toList());
    }

    private void initializeSession(WebSession session) {
        // On first visit also set the session cookie
        driver().get(reportRenderUri.toString());
        // WebDriver accepts a cookie only for the domain currently loaded, so the base URI has to
        // be opened before the cookie is added.
        driver().manage().addCookie(createCookie(session));
    }

    private Cookie createCookie(WebSession session) {
        // The cookie value is the web session id. It is marked secure only when the render URI
        // uses https, so deployments on plain http still send it.
        return new Cookie.Builder("authentication", session.getSession().getId().toString())
                .isHttpOnly(true)
                .isSecure(reportRenderUri.getScheme().equalsIgnoreCase("https"))
                .build();
    }

    private void visit(String url) throws MalformedURLException {
        // The path is resolved against the base URI like a relative link. Its leading slash
        // replaces any path the base URI has, keeping only scheme, host and port.
        driver().get(new URL(reportRenderUri.toURL(), url).toString());
    }

    private void setLocalStorage(String key, String value) {
        localStorage.setItem(key, value);
    }

    private void waitForRenderComplete() throws ChromeDriverException {
        // Checks once per second until the configured timeout. For example, a timeout of 60 gives
        // about 60 checks before the wait fails.
        final Wait<WebDriver> wait = new FluentWait<>(driver())
                .withTimeout(Duration.ofSeconds(reportsRenderTimeout))
                .pollingEvery(Duration.ofSeconds(1))
                .withMessage("Waiting for report to render failed");

        try {
            wait.until(driver -> {
                // An element with id render-error ends the wait at once with its text, instead of
                // running out the timeout.
                driver.findElements(By.id("render-error")).stream()
                        .findAny()
                        .map(WebElement::getText)
                        .ifPresent((err) -> {
                            throw new FrontendException(err);
                        });

                // Returning false keeps polling; the wait ends as soon as any render-complete
                // element exists.
                return driver.findElements(By.id("render-complete")).size() > 0;
            });
        } catch (FrontendException e) {
            // Rethrown unchanged so the page's own error message reaches the caller, rather than
            // being wrapped with browser logs.
            throw e;
        } catch (Exception e) {
            // Timeouts and every other failure during the wait become a ChromeDriverException with
            // the browser console log attached.
            throw new ChromeDriverException(
                    "Render engine is unable to fully generate requested report, aborting.",
                    browserLogs(),
                    e);
        }
    }

    private byte[] getPdf(PrintOptions printOptions) {
        if (disableSandbox) {
            LOG.warn("Chrome sandboxing is currently disabled. Please validate your security settings!");
        }
        LOG.debug("printOptions: {}", printOptions);

        final Pdf print = driver().print(printOptions);
        // The driver returns the PDF as Base64 text; decoding it gives the raw bytes that the
        // caller writes to a file.
        return Base64.getDecoder().decode(print.getContent());
    }

    /**
     * Builds a generic notification with the current UTC time, a title and a description, then
     * hands it to publishIfFirst.
     */
    private void sendSystemNotification(String title, String description) {
        final Notification notification = notificationService.buildNow()
                .addTimestamp(Tools.nowUTC())
                .addSeverity(Notification.Severity.NORMAL)
                .addType(Notification.Type.GENERIC)
                .addDetail("title", title)
                .addDetail("description", description);
        notificationService.publishIfFirst(notification);
    }
}
