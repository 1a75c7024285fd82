/*
 * Registers the Guice bindings for rendering. The named system architecture, headless shell path
 * and chromedriver path come from their providers, and LoggingChromeDriverService comes from its
 * memoizing provider. StartupExceptionMapper is added as a Jersey exception mapper.
 */
package org.zennoren.plugins.report.render;

import com.google.inject.name.Names;

import org.zennoren.plugins.report.SystemArchProvider;
import org.zennoren.plugins.report.render.pdf.StartupExceptionMapper;
import org.graylog2.plugin.PluginModule;

public class ReportRendererModule extends PluginModule {
    @Override
    protected void configure() {
        bind(String.class).annotatedWith(Names.named("system_arch")).toProvider(SystemArchProvider.class);
        bind(String.class).annotatedWith(Names.named("headless_shell_path")).toProvider(HeadlessShellPathProvider.class);
        bind(String.class).annotatedWith(Names.named("chromedriver_path")).toProvider(ChromedriverBinaryNameProvider.class);
        bind(LoggingChromeDriverService.class).toProvider(LoggingChromeDriverServiceProvider.class);

        jerseyExceptionMapperBinder().addBinding().toInstance(StartupExceptionMapper.class);
    }
}
