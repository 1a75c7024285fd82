/*
 * Produces a PDF file for a report id. Each render logs in a new web session for the configured
 * report user with a freshly created access token, and passes it to a RemoteBrowserService. Once
 * rendering finishes or fails, it logs out and destroys the token. The PDF bytes are then written
 * to a temporary file under the reports folder of the data directory. Browser failures are
 * rethrown either as a RuntimeException or as a WebDriverException whose message has the session
 * id masked.
 */
package org.zennoren.plugins.report.render;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.apache.shiro.subject.Subject;
import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.zennoren.plugins.report.rest.chromedriver.ChromeDriverException;
import org.graylog2.security.AccessTokenService;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ReportRenderer {
    private final static Logger LOG = LoggerFactory.getLogger(ReportRenderer.class);

    private final Provider<RemoteBrowserService> remoteBrowserServiceProvider;
    private final AccessTokenService accessTokenService;
    /**
     * The same reports folder under which ChromeDriverFactory keeps the browser profile, but this
     * path is not made absolute.
     */
    private final Path cacheDir;
    private final String reportUser;

    @Inject
    public ReportRenderer(Provider<RemoteBrowserService> remoteBrowserServiceProvider, AccessTokenService accessTokenService,
                          ReportPluginConfiguration pluginConfiguration,
                          @Named("data_dir") Path dataDir) {
        this.cacheDir = dataDir.resolve("reports");
        reportUser = pluginConfiguration.getUser();

        this.remoteBrowserServiceProvider = remoteBrowserServiceProvider;
        this.accessTokenService = accessTokenService;
    }

    /**
     * WebDriverException messages may contain the session id; it is masked so it doesn't show up in the log.
     */
    private WebDriverException createFilteredWebDriverException(WebDriverException webDriverException, WebSession session) {
        final String sessionId = session.getSession().getId().toString();
        // Every occurrence of the session id in the message is replaced with asterisks. The new
        // exception keeps the cause, but is a plain WebDriverException with its own stack trace.
        final String filteredMessage = webDriverException.getMessage().replace(sessionId, "**********");
        return new WebDriverException(filteredMessage, webDriverException.getCause());
    }

    private byte[] renderReport(String reportId) throws ChromeDriverException {
        final WebSession session = newWebSession();
        // try-with-resources ends the browser session before the catch and finally blocks run, so
        // before logout.
        try (final RemoteBrowserService remoteBrowserService = remoteBrowserServiceProvider.get()) {
            return remoteBrowserService.renderReport(reportId, session);
        } catch (IOException | UnreachableBrowserException e) {
            LOG.error("Unable to render report: ", e);
            throw new RuntimeException("Unable to render report", e);
        } catch (WebDriverException e) {
            throw createFilteredWebDriverException(e, session);
        } finally {
            // Runs on every outcome, so the token created by newWebSession never outlives the
            // render.
            session.logout();
            accessTokenService.destroy(session.getAccessToken());
        }
    }

    public File fetchPdf(String reportId) throws ChromeDriverException {
        final File reportDir = cacheDir.toFile();

        // Rendering runs before the directory is created, so a failed render writes nothing to
        // disk.
        byte[] pdf = renderReport(reportId);

        // mkdirs returns false when the directory already exists, so the message is logged only
        // when the directory is actually created.
        if (reportDir.mkdirs()) {
            LOG.info("Creating directory: {}", reportDir.getAbsolutePath());
        }

        try {
            // createTempFile gives each call a unique name that starts with report- and ends with
            // .pdf. deleteOnExit removes the file when the JVM shuts down normally.
            final File reportPdf = File.createTempFile("report-", ".pdf", reportDir);
            reportPdf.deleteOnExit();

            try (final FileOutputStream pdfOutputStream = new FileOutputStream(reportPdf)) {
                pdfOutputStream.write(pdf);
            }
            return reportPdf;
        } catch (IOException e) {
            LOG.error("Failed to save report PDF: ", e);
            throw new RuntimeException("Failed to save report PDF", e);
        }
    }

    private WebSession newWebSession() {
        WebSession webSession = new WebSession(
                reportUser,
                accessTokenService.create(
                        reportUser, "report-generation-" + UUID.randomUUID()),
                new Subject.Builder().sessionId(null).host("127.0.0.1").buildSubject());
        // The session is logged in before it is returned, so renderReport always receives an
        // active session.
        webSession.login();
        return webSession;
    }


}
