/*
 * Guice module for PDF rendering. It binds the system architecture string, the named browser and
 * driver path providers, and the shared driver service. It also registers StartupExceptionMapper
 * with Jersey and adds PDFRenderer as the renderer for the PDF report format.
 */
package org.zennoren.plugins.report.render.pdf;

import com.google.inject.name.Names;

import org.zennoren.plugins.report.SystemArchProvider;
import org.zennoren.plugins.report.render.ReportFormat;
import org.zennoren.plugins.report.render.ReportFormatModule;

public class PDFRendererModule extends ReportFormatModule {
    @Override
    protected void configure() {
        bind(String.class).annotatedWith(Names.named("system_arch")).toProvider(SystemArchProvider.class);

        bind(String.class).annotatedWith(Names.named("headless_shell_path"))
                .toProvider(HeadlessShellPathProvider.class);

        bind(String.class).annotatedWith(Names.named("chromedriver_path"))
                .toProvider(ChromedriverBinaryNameProvider.class);

        // LoggingChromeDriverServiceProvider is a singleton that memoizes its value, so every
        // injection shares one driver service and one output buffer.
        bind(LoggingChromeDriverService.class).toProvider(LoggingChromeDriverServiceProvider.class);

        jerseyExceptionMapperBinder().addBinding()
                .toInstance(StartupExceptionMapper.class);

        addFormatRenderer(ReportFormat.PDF, PDFRenderer.class);
    }
}
