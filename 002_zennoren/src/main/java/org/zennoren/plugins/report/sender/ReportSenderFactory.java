package org.zennoren.plugins.report.sender;

/** Gives a new sender per message, since a sender holds the message it is configured with. */
public interface ReportSenderFactory {
    ReportSender create();
}
