/*
 * Delivers a report by email to every address in a recipient set, as a plain message or with one
 * attachment taken from a data source or a file path. Callers set the subject, body and optionally
 * an attachment through the setters, then call sendTo. These values are instance state shared by
 * every recipient of that call. sendTo passes the set to sendEmails, which checks that the
 * transport is enabled and the set is non-empty, then builds and sends one message per address
 * through the injected factory. Any exception reaches the caller as a SendFailedException.
 */
package org.zennoren.plugins.report.sender;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;
import java.util.Set;

import javax.inject.Inject;
import javax.mail.SendFailedException;

import org.apache.commons.mail.EmailAttachment;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.MultiPartEmail;
import org.apache.commons.mail.SimpleEmail;
import org.graylog2.configuration.EmailConfiguration;
import org.graylog2.plugin.alarms.transports.TransportConfigurationException;
import org.graylog2.shared.email.EmailFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmailReportSender implements ReportSender {
    private static final Logger LOG = LoggerFactory.getLogger(EmailReportSender.class);
    private final EmailConfiguration configuration;
    private final EmailFactory emailFactory;
    /**
     * Message state written by the setters and read on each send; nothing clears it after sending,
     * so a reused instance sends the same subject, body and attachment again unless the setters
     * are called anew.
     */
    private String subject;
    private String body;
    private String attachmentPath;
    private javax.activation.DataSource attachmentDataSource;

    /**
     * Injection hook that narrows ReportSenderFactory's create to return this concrete sender.
     */
    public interface Factory extends ReportSenderFactory {
        @Override
        EmailReportSender create();
    }

    /**
     * A null configuration is rejected at construction; emailFactory is stored as given.
     */
    @Inject
    EmailReportSender(EmailConfiguration configuration, EmailFactory emailFactory) {
        this.configuration = Objects.requireNonNull(configuration, "configuration");
        this.emailFactory = emailFactory;
    }

    @Override
    public void sendTo(Set<String> recipients) throws SendFailedException {
        // Every exception from sendEmails, including the RuntimeException for an empty list, is
        // wrapped with the original as its cause, so callers handle one checked type. Messages
        // already sent before the failure are not recalled.
        try {
            sendEmails(recipients);
        } catch (Exception e) {
            throw new SendFailedException("Couldn't deliver email!", e);
        }
    }

    private void sendEmails(Set<String> recipients) throws TransportConfigurationException, EmailException, FileNotFoundException {
        if (!configuration.isEnabled()) {
            throw new TransportConfigurationException("Email transport is not enabled in server configuration file!");
        }

        // A null or empty set fails before any message is built, so zero recipients never counts
        // as a successful send.
        if (recipients == null || recipients.isEmpty()){
            throw new RuntimeException("Cannot send emails: empty recipient list.");
        }

        // Addresses are sent in the set's iteration order, and the first failure ends the loop, so
        // later addresses receive nothing.
        for (String email: recipients) {
            sendEmail(email);
        }
    }

    /**
     * Builds and sends one message to one address. Subject and body must be set first, or
     * Preconditions throws NullPointerException before anything is sent.
     */
    private void sendEmail(String emailAddress) throws TransportConfigurationException, FileNotFoundException, EmailException {
        Preconditions.checkNotNull(subject);
        Preconditions.checkNotNull(body);
        LOG.debug("Sending mail to " + emailAddress);

        if (!configuration.isEnabled()) {
            throw new TransportConfigurationException("Email transport is not enabled in server configuration file!");
        }

        // A data source is attached as given. Otherwise a null path sends a plain message. A non-null path must exist at send time, or that
        // recipient fails with FileNotFoundException.
        if (attachmentDataSource != null) {
            final MultiPartEmail email = emailFactory.multiPartEmail();
            // Each of the three branches sets UTF-8, so non-ASCII subject and body text goes out
            // the same way whichever message type is used.
            email.setCharset("utf-8");
            email.addTo(emailAddress);
            email.setSubject(subject);
            email.setMsg(body);
            // The data source's name serves as both the attachment file name and its description.
            email.attach(attachmentDataSource, attachmentDataSource.getName(), attachmentDataSource.getName(), EmailAttachment.ATTACHMENT);
            email.send();
        } else if (attachmentPath != null) {

            if (!new File(attachmentPath).exists()) {
                LOG.error("Failed to send report: {}", attachmentPath);
                throw new FileNotFoundException("Couldn't access PDF file!");
            }

            final MultiPartEmail email = emailFactory.multiPartEmail();
            email.setCharset("utf-8");
            email.addTo(emailAddress);
            email.setSubject(subject);
            email.setMsg(body);
            EmailAttachment attachment = new EmailAttachment();
            attachment.setPath(attachmentPath);
            attachment.setDisposition(EmailAttachment.ATTACHMENT);

            email.attach(attachment);
            email.send();
        } else {
            // With no attachment, a SimpleEmail is used instead of a multipart message.
            final SimpleEmail email = emailFactory.simpleEmail();
            email.setCharset("utf-8");
            email.addTo(emailAddress);
            email.setSubject(subject);
            email.setMsg(body);
            email.send();
        }

    }

    /**
     * Setters only store their value; nothing is checked until a send reads it.
     */
    @Override
    public void setSubject(String subject) { this.subject = subject; }

    @Override
    public void setBody(String body) { this.body = body; }

    @Override
    public void setAttachmentPath(String attachmentPath) {
        this.attachmentPath = attachmentPath;
    }

    /**
     * A data source set here takes precedence in sendEmail, and any attachment path is then
     * ignored.
     */
    @Override
    public void setAttachmentDataSource(javax.activation.DataSource attachmentDataSource) {
        this.attachmentDataSource = attachmentDataSource;
    }
}
