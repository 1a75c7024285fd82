/*
 * Renders a report to PDF through a remote browser and stores the bytes as a temporary file under
 * the data directory's reports folder. fetchPdf calls renderReport, which opens a web session
 * backed by a new access token for the configured report user. It then hands the request and
 * session to a RemoteBrowserService taken from the provider for that call alone, and destroys the
 * token once rendering ends, whether it succeeds or fails.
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
	private static final Logger LOG = LoggerFactory.getLogger(ReportRenderer.class);

	private final Provider<RemoteBrowserService> remoteBrowserServiceProvider;
	private final AccessTokenService accessTokenService;
	/**
	 * Resolved once as data_dir/reports; created lazily on the first fetchPdf that reaches it.
	 */
	private final Path cacheDir;
    private final String reportUser;

	@Inject
	public ReportRenderer(Provider<RemoteBrowserService> remoteBrowserServiceProvider,
						  AccessTokenService accessTokenService,
						  ReportPluginConfiguration pluginConfiguration,
						  @Named("data_dir") Path dataDir) {
		this.cacheDir = dataDir.resolve("reports");
        this.reportUser = pluginConfiguration.getUser();
		this.remoteBrowserServiceProvider = remoteBrowserServiceProvider;
		this.accessTokenService = accessTokenService;
	}

	/**
	 * Puts asterisks in place of every occurrence of the session id in the message, keeping the
	 * original cause, so the id does not travel on in the rethrown exception.
	 */
	private WebDriverException createFilteredWebDriverException(WebDriverException webDriverException, final WebSession session) {
		final String sessionId = session.getSession().getId().toString();
		final String filteredMessage = webDriverException.getMessage().replace(sessionId, "**********");
		return new WebDriverException(filteredMessage, webDriverException.getCause());
	}

	/**
	 * Try-with-resources closes the browser service after each render. IO and unreachable-browser
	 * failures are logged and wrapped in RuntimeException, while other WebDriver errors are
	 * rethrown with the session id filtered out.
	 */
	private byte[] renderReport(final RenderReportRequest request) throws ChromeDriverException {
        final WebSession session = newWebSession();
		try (RemoteBrowserService remoteBrowserService = remoteBrowserServiceProvider.get()) {
            return remoteBrowserService.renderReport(request, session);
        } catch (IOException | UnreachableBrowserException e) {
			LOG.error("Unable to render report: ", e);
			throw new RuntimeException("Unable to render report", e);
		} catch (WebDriverException e) {
			throw createFilteredWebDriverException(e, session);
		} finally {
			// Runs on every exit path from the try block, so each render's token is removed even
			// when the browser fails.
			accessTokenService.destroy(session.getAccessToken());
		}
	}

	public File fetchPdf(RenderReportRequest request) throws ChromeDriverException {
		final File reportDir = cacheDir.toFile();

		// Rendering comes before any directory or file work, so a failed render leaves nothing on
		// disk.
		final byte[] pdf = renderReport(request);

		// mkdirs returns true only when it actually creates the directory, so the message is
		// logged once, on first creation.
		if (reportDir.mkdirs()) {
			LOG.info("Creating directory: {}", reportDir.getAbsolutePath());
		}

		try {
			// createTempFile picks a unique name such as report-<random>.pdf, so concurrent
			// requests do not overwrite each other.
			File reportPdf = File.createTempFile("report-", ".pdf", reportDir);
			// The file is removed when the JVM exits, not when the caller is done with it.
			reportPdf.deleteOnExit();
            try (FileOutputStream pdfOutputStream = new FileOutputStream(reportPdf)) {
                pdfOutputStream.write(pdf);
            }
			return reportPdf;
		} catch (IOException e) {
			LOG.error("Failed to save report PDF: ", e);
			throw new RuntimeException("Failed to save report PDF", e);
		}
	}

	private WebSession newWebSession() {
		final WebSession webSession = new WebSession(reportUser, accessTokenService.create(reportUser, "report-generation-" + UUID.randomUUID()),
				new Subject.Builder().sessionId(null).host("127.0.0.1").buildSubject());
		webSession.login();
		return webSession;
	}
}
