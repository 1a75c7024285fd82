/*
 * Renders a report page to PDF by driving one lazily created Chrome instance through Selenium and
 * the DevTools protocol. render runs the host preconditions and opens a DevTools session. It then
 * checks the process user, loads the base render URI with an extra request header, waits for the
 * frontend's welcome text, and sets the authentication cookie. After that it opens the report URL,
 * waits for the start and complete markers, and prints the page to PDF. Every call shares the
 * memoized driver, and driverStarted records whether it was ever created. Each wait polls once a
 * second up to the configured timeout, and failures become ChromeDriverException carrying the
 * browser's console logs.
 */
package org.zennoren.plugins.report.render.pdf;

import com.google.common.base.Suppliers;

import jakarta.inject.Inject;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.Charset;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.render.WebSession;
import org.graylog2.notifications.Notification;
import org.graylog2.notifications.NotificationService;
import org.graylog2.plugin.Tools;
import org.openqa.selenium.By;
import org.openqa.selenium.Cookie;
import org.openqa.selenium.NoSuchSessionException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.v124.network.Network;
import org.openqa.selenium.devtools.v124.network.model.Headers;
import org.openqa.selenium.devtools.v124.page.Page;
import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;
import org.openqa.selenium.logging.LogType;
import org.openqa.selenium.remote.HttpCommandExecutor;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.openqa.selenium.support.ui.FluentWait;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RemoteBrowserService implements Closeable {
    private static final String SANDBOX_DESIGN_URL = "https://chromium.googlesource.com/chromium/src/+/master/docs/design/sandbox.md";
    private static final Logger LOG = LoggerFactory.getLogger(RemoteBrowserService.class);

    /**
     * XPath that matches any element whose text contains the welcome phrase. When such an element
     * appears, waitForLogin treats the frontend's initial load as finished.
     */
    public static final String LOGIN_DIALOG_SELECTOR = "//*[contains(text(), \"Welcome to\")]";
    /**
     * Element ids the render page is expected to add: the started and complete markers are waited
     * for in that order, and the error marker aborts either wait.
     */
    public static final String RENDER_COMPLETE_ID = "render-complete";
    public static final String RENDER_STARTED_ID = "render-started";
    public static final String RENDER_ERROR_ID = "render-error";

    private final boolean disableSandbox;
    private final URI renderUri;
    private final NotificationService notificationService;
    private final ReportingPreconditionsChecker reportingPreconditionsChecker;
    private final Supplier<ChromeDriver> driverSupplier;
    private final int renderTimeout;
    private final Duration printTimeout;
    /**
     * Volatile so that close, which may run on another thread than render, sees that a driver was
     * created.
     */
    private volatile boolean driverStarted;

    @Inject
    public RemoteBrowserService(ReportPluginConfiguration pluginConfiguration,
                                NotificationService notificationService, ChromeDriverFactory chromeDriverFactory,
                                ReportingPreconditionsChecker reportingPreconditionsChecker) {
        this.disableSandbox = pluginConfiguration.getDisableSandbox();
        this.renderTimeout = pluginConfiguration.getGenerationTimeout();
        this.renderUri = pluginConfiguration.getRenderUri();
        this.notificationService = notificationService;
        this.reportingPreconditionsChecker = reportingPreconditionsChecker;
        // Memoized, so the factory runs at most once, on the first driver() call, and later
        // renders reuse the same browser.
        this.driverSupplier = Suppliers.memoize(chromeDriverFactory::create);
        this.printTimeout = Duration.ofSeconds(pluginConfiguration.getPrintTimeout());
    }

    byte[] render(RemoteBrowserRendering rendering, WebSession session) throws IOException, ChromeDriverException, ReportingPreconditionsErrorException {
        reportingPreconditionsChecker.check();

        // Try-with-resources closes the DevTools connection after each render, while the driver
        // itself stays alive until close.
        try (final var devTools = driver().getDevTools()) {
            devTools.createSessionIfThereIsNotOne();
            connectDriver();
            initializeSession(devTools, session);
            visit(rendering.constructUrl());
            waitForRenderStart();
            waitForRenderComplete();
            return getPdf(devTools, rendering.getPrintOptions());
        }
    }

    /**
     * Every access marks the driver as started, because supplier.get() creates the browser on
     * first use.
     */
    private ChromeDriver driver() {
        final ChromeDriver driver = driverSupplier.get();
        driverStarted = true;
        return driver;
    }

    /**
     * When the JVM's user.name is root and the sandbox is not disabled, it logs the problem and
     * publishes a system notification, built with the current UTC time, normal severity and the
     * title and description as details. It then throws, so no page is loaded. Otherwise it only
     * logs the session id and the chromedriver address, and the cast assumes an HTTP command
     * executor.
     */
    private void connectDriver() throws IOException {
        if (System.getProperty("user.name").equals("root") && !disableSandbox) {
            final String title = "Unable to start reporting engine";
            final String description = "For security reasons report generation shouldn't run as root user. Use the server option \"report_disable_sandbox = true\" to allow it anyway. More information about the sandbox design: " + SANDBOX_DESIGN_URL;
            LOG.error(description);
            sendSystemNotification(title, description);
            throw new IOException("Unable to create sandbox as root user.");
        }

        LOG.debug("Current Chromedriver session: " + driver().getSessionId());
        LOG.debug("Chromedriver backend URL: " + ((HttpCommandExecutor) driver().getCommandExecutor()).getAddressOfRemoteServer());
    }

    @Override
    public void close() {
        // Returning early avoids calling driver(), which would start a browser just to quit it.
        if (!driverStarted) {
            return;
        }
        try {
            driver().quit();
        } catch (NoSuchSessionException | UnreachableBrowserException e) {
            LOG.error("Failed to shutdown report render engine, process unavailable.");
        }
    }

    /**
     * Swallows any failure and returns empty, so a broken log channel never hides the exception
     * that triggered the log lookup.
     */
    private Optional<List<String>> browserLogs() {
        try {
            final LogEntries logs = driver().manage().logs().get(LogType.BROWSER);
            return Optional.of(logs.getAll().stream().map(LogEntry::toString).collect(Collectors.toList()));
        } catch (Exception e) {
            LOG.error("Unable to retrieve browser logs: ", e);
            return Optional.empty();
        }
    }

    private void initializeSession(DevTools devTools, WebSession session) throws ChromeDriverException {
        // The Network domain is enabled first so the extra header then applies to every later
        // request of this DevTools session, including the report page.
        devTools.send(Network.enable(Optional.empty(), Optional.empty(), Optional.empty()));
        devTools.send(Network.setExtraHTTPHeaders(new Headers(Map.of("X-Graylog-Server-URL", renderUri.toString()))));
        LOG.debug("Setting {} to {}", "X-Graylog-Server-URL", renderUri);
        // The cookie is added only after the base page has loaded, because Selenium can only set a
        // cookie for the domain currently open.
        driver().get(renderUri.toString());

        // wait for (static) content to be fully loaded/initial frontend login to be complete
        waitForLogin();

        driver().manage().addCookie(createCookie(session));
    }

    /**
     * The cookie carries the web session's id and has no explicit domain, so it binds to the page
     * currently loaded. Secure is set only for an https renderUri, because a browser drops Secure
     * cookies over plain http.
     */
    private Cookie createCookie(WebSession session) {
        return new Cookie.Builder("authentication", session.getSession().getId().toString())
                .isHttpOnly(true)
                .isSecure(renderUri.getScheme().equalsIgnoreCase("https"))
                .build();
    }

    private void visit(String url) {
        driver().get(renderUri.resolve(url).toString());
    }

    private void waitForLogin() throws ChromeDriverException {
        final FluentWait<WebDriver> wait = waiter().withMessage("Waiting for initial frontend login failed");
        try {
            // Any exception, including the wait's timeout, is wrapped together with the browser
            // logs.
            wait.until(driver -> !driver.findElements(By.xpath(LOGIN_DIALOG_SELECTOR)).isEmpty());
        } catch (Exception e) {
            throw new ChromeDriverException("Waiting for initial frontend login failed", browserLogs(), e);
        }
    }

    private void waitForRenderStart() throws ChromeDriverException {
        waitForElement(RENDER_STARTED_ID, "Waiting for report to start rendering failed");
    }

    private void waitForRenderComplete() throws ChromeDriverException {
        waitForElement(RENDER_COMPLETE_ID, "Waiting for report to render failed");
    }

    private void waitForElement(final String id, final String message) throws ChromeDriverException {
        FluentWait<WebDriver> wait = waiter().withMessage(message);
        try {
            wait.until(driver -> {
                // Each poll checks for the error marker before the awaited id, so a frontend error
                // surfaces at once instead of after the full timeout. The FrontendException thrown
                // here is not ignored by the wait, and the catch below rethrows it unwrapped.
                driver.findElements(By.id(RENDER_ERROR_ID)).stream()
                        .findAny()
                        .map(WebElement::getText)
                        .ifPresent(err -> {throw new FrontendException(err);});
                return !driver.findElements(By.id(id)).isEmpty();
            });
        } catch (FrontendException e) {
            throw e;
        } catch (Exception e) {
            // check attribute data-rendered-widgets
            final List<WebElement> renderStarted = driver().findElements(By.id(RENDER_STARTED_ID));
            // On timeout the widget counters are read from the start marker for the message, for
            // example "Rendered 3/5 widgets". If the start marker never appeared, both values are
            // null and the message reads "null/null".
            final String renderedWidgets = renderStarted.isEmpty() ? null : renderStarted.get(0).getAttribute("data-rendered-widgets");
            final String totalWidgets = renderStarted.isEmpty() ? null : renderStarted.get(0).getAttribute("data-total-widgets");
            throw new ChromeDriverException("Render engine is unable to fully generate requested report, aborting. Rendered " + renderedWidgets + "/" + totalWidgets + " widgets.", browserLogs(), e);
        }
    }

    /**
     * A fresh wait is built per call, so the login, start and complete waits each get a full
     * renderTimeout. A render can therefore take about three times that, plus the print time.
     */
    private FluentWait<WebDriver> waiter() {
        return new FluentWait<WebDriver>(driver())
                .withTimeout(Duration.ofSeconds(renderTimeout))
                .pollingEvery(Duration.ofSeconds(1));
    }

    private byte[] getPdf(DevTools devTools, PrintOptions printOptions) {
        if (disableSandbox) {
            LOG.warn("Chrome sandboxing is currently disabled. Please validate your security settings!");
        }

        LOG.debug("printOptions: {}", printOptions);

        // The arguments follow the CDP printToPDF order: landscape from the options, header and
        // footer display on, backgrounds off, and scale 1. Next come paper width and height, then
        // margins and page ranges left to Chrome, then the header and footer templates. The rest
        // turn off CSS page size, tagged PDF and outline. A 21 cm width becomes 21 / 2.54 ≈ 8.27
        // inches. printTimeout bounds the call.
        final Page.PrintToPDFResponse pdf = devTools.send(Page.printToPDF(
                Optional.of(printOptions.isLandscape()),
                Optional.of(true),
                Optional.of(false),
                Optional.of(1D),
                Optional.of(printOptions.getPageSize().width() / 2.54), // CDTP expects inches
                Optional.of(printOptions.getPageSize().height() / 2.54), // CDTP expects inches
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                printOptions.getFormattedHeader(),
                printOptions.getFormattedFooter(),
                Optional.of(false),
                Optional.empty(),
                Optional.of(false),
                Optional.of(false)
        ), printTimeout);
        // DevTools returns the PDF as a Base64 string, which is decoded here into the raw file
        // bytes.
        return Base64.getDecoder().decode(pdf.getData().getBytes(Charset.defaultCharset()));
    }

    private void sendSystemNotification(String title, String description) {
        Notification notification = notificationService.buildNow()
                .addTimestamp(Tools.nowUTC())
                .addSeverity(Notification.Severity.NORMAL)
                .addType(Notification.Type.GENERIC)
                .addDetail("title", title)
                .addDetail("description", description);
        notificationService.publishIfFirst(notification);
    }
}
