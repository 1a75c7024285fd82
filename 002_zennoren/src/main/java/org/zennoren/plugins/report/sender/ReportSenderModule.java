/*
 * Guice assisted-inject binding. Each call to ReportSenderFactory.create builds a new
 * EmailReportSender, returned as a ReportSender, so no sender is shared between messages.
 */
package org.zennoren.plugins.report.sender;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

/** Reports are delivered by e-mail. */
public class ReportSenderModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder()
                .implement(ReportSender.class, EmailReportSender.class)
                .build(ReportSenderFactory.class));
    }
}
