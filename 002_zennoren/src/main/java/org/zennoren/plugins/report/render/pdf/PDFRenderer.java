/*
 * Renders reports and widgets to PDF files. Each fetch wraps its request in a
 * RemoteBrowserRendering and opens a web session for the requesting user. It then has a
 * RemoteBrowserService render the page to bytes, and writes those bytes to a temporary file in the
 * cache directory. The result is a ReportAsset with the PDF media type, or empty when no bytes
 * came back. Browser errors are rethrown with the session id masked.
 */
package org.zennoren.plugins.report.render.pdf;

import jakarta.inject.Inject;
import jakarta.inject.Provider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

import org.zennoren.plugins.report.render.FormatRenderer;
import org.zennoren.plugins.report.render.FormatRendererHelper;
import org.zennoren.plugins.report.render.RenderException;
import org.zennoren.plugins.report.render.RenderReportRequest;
import org.zennoren.plugins.report.render.ReportAsset;
import org.zennoren.plugins.report.render.ReportSessionCreator;
import org.zennoren.plugins.report.render.WebSession;
import org.zennoren.plugins.widgetexport.render.WidgetRemoteBrowserRendering;
import org.zennoren.plugins.widgetexport.render.WidgetRenderRequest;
import org.openqa.selenium.WebDriverException;
import org.openqa.selenium.remote.UnreachableBrowserException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFRenderer extends FormatRenderer {
    private static final Logger LOG = LoggerFactory.getLogger(PDFRenderer.class);
    public static final String SUFFIX = ".pdf";
    /**
     * A Provider is injected so a service is fetched for each render; renderReport closes it once
     * rendering ends.
     */
    private final Provider<RemoteBrowserService> remoteBrowserServiceProvider;
    private final Path cacheDir;

    @Inject
    public PDFRenderer(Provider<RemoteBrowserService> remoteBrowserServiceProvider,
                       ReportingPaths reportingPaths,
                       FormatRendererHelper formatRendererHelper,
                       ReportSessionCreator reportSessionCreator) {
        super(formatRendererHelper, reportSessionCreator);
        this.remoteBrowserServiceProvider = remoteBrowserServiceProvider;
        this.cacheDir = reportingPaths.cacheDir();
    }

    @Override
    protected String getMediaType() {
        return "application/pdf";
    }

    @Override
    protected String getFileSuffix() {
        return SUFFIX;
    }

    @Override
    public Optional<ReportAsset> fetch(RenderReportRequest request) throws RenderException {
        // The report's title names the output file, and its user owns the web session used for
        // rendering.
        byte[] pdf = renderReport(new ReportRemoteBrowserRendering(request), request.user());
        return prepareAsset(request.report().title(), pdf);
    }

    public Optional<ReportAsset> fetch(WidgetRenderRequest request) throws RenderException {
        final byte[] pdf = renderReport(new WidgetRemoteBrowserRendering(request), request.userName());
        // Widgets have no title of their own, so a default derived from the widget type names the
        // file.
        return prepareAsset(createDefaultTitleFor(request.widgetType()), pdf);
    }

    private Optional<ReportAsset> prepareAsset(String title, byte[] pdf) {
        final File reportDir = cacheDir.toFile();
        // mkdirs is false both when the directory already exists and when it cannot be made, so
        // only an actual creation is logged.
        if (reportDir.mkdirs()) {
            LOG.info("Creating directory: {}", reportDir.getAbsolutePath());
        }

        // Null bytes from the browser are logged as a warning and returned as an empty Optional,
        // not thrown.
        if (pdf != null) {
            try {
                File reportPdf = createTempFile(title);
                try (FileOutputStream pdfOutputStream = new FileOutputStream(reportPdf)) {
                    pdfOutputStream.write(pdf);
                }

                return Optional.of(new ReportAsset(getMediaType(), reportPdf));
            } catch (IOException e) {
                LOG.error("Failed to save report PDF: ", e);
                throw new RuntimeException("Failed to save report PDF", e);
            }
        } else {
            LOG.warn("Failed to save report PDF: there were no contents generated. Check the log files from the rendering engine.");
            return Optional.empty();
        }
    }

    /**
     * The web session opens before the browser service, so they close in reverse order: service
     * first, then session. The session therefore stays open while an error message is masked
     * below.
     */
    private byte[] renderReport(RemoteBrowserRendering remoteBrowserRendering, String userName) throws ChromeDriverException {
        byte[] renderedPdf;
        try (WebSession session = newWebSessionFor(userName)) {
            try (RemoteBrowserService remoteBrowserService = this.remoteBrowserServiceProvider.get()) {
                renderedPdf = remoteBrowserService.render(remoteBrowserRendering, session);
            } catch (IOException | UnreachableBrowserException e) {
                LOG.error("Unable to render report: ", e);
                throw new RuntimeException("Unable to render report", e);
            } catch (WebDriverException e) {
                throw createFilteredWebDriverException(e, session);
            }
        }
        return renderedPdf;
    }

    // Masks the session id so it does not leak through the exception message
    private WebDriverException createFilteredWebDriverException(WebDriverException webDriverException, WebSession session) {
        // Every occurrence of the id is replaced, e.g. "session abc12 died" with id "abc12"
        // becomes "session ********** died". The new exception keeps the original cause but not
        // the original exception or its stack trace.
        final String sessionId = session.getSession().getId().toString();
        final String filteredMessage = webDriverException.getMessage().replace(sessionId, "**********");
        return new WebDriverException(filteredMessage, webDriverException.getCause());
    }
}
