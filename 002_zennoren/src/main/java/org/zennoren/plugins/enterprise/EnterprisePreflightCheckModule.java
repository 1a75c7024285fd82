/*
 * Adds a startup check for report rendering, but only when the constructor flag is true. In that
 * case it binds the system architecture, headless shell path and chromedriver path as named
 * Strings supplied by providers, and it registers ReportingPreconditionsChecker. When the flag is
 * false, nothing is bound. Those named Strings are then not available from this module, and no
 * report check runs at startup.
 */
package org.zennoren.plugins.enterprise;

import com.google.inject.name.Names;

import org.zennoren.plugins.report.SystemArchProvider;
import org.zennoren.plugins.report.render.pdf.ChromedriverBinaryNameProvider;
import org.zennoren.plugins.report.render.pdf.HeadlessShellPathProvider;
import org.zennoren.plugins.report.render.pdf.ReportingPreconditionsChecker;
import org.graylog2.plugin.PreflightCheckModule;

public class EnterprisePreflightCheckModule extends PreflightCheckModule {

    /**
     * Fixed at construction; configure() reads it once, when the injector builds this module.
     */
    private final boolean reportCheckBinariesOnStartup;

    public EnterprisePreflightCheckModule(boolean reportCheckBinariesOnStartup) {
        this.reportCheckBinariesOnStartup = reportCheckBinariesOnStartup;
    }

    @Override
    protected void configure() {

        // Check report generation preconditions on startup only when enabled.
        if (reportCheckBinariesOnStartup) {
            bind(String.class).annotatedWith(Names.named("system_arch")).toProvider(SystemArchProvider.class);
            bind(String.class).annotatedWith(Names.named("headless_shell_path")).toProvider(HeadlessShellPathProvider.class);
            bind(String.class).annotatedWith(Names.named("chromedriver_path")).toProvider(ChromedriverBinaryNameProvider.class);
            addPreflightCheck(ReportingPreconditionsChecker.class);
        }
    }
}
