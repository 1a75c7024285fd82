/*
 * Contract for a report sender: set the subject, body and an optional attachment, then send to a
 * set of recipients.
 */
package org.zennoren.plugins.report.sender;

import java.util.Set;

import javax.mail.SendFailedException;

public interface ReportSender {
    void setSubject(String subject);
    void setBody(String body);
    void setAttachmentPath(String attachmentPath);

    void setAttachmentDataSource(javax.activation.DataSource attachmentDataSource);
    void sendTo(Set<String> users) throws SendFailedException;
}
