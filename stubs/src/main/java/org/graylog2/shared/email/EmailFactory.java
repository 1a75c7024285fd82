// Stand-in for the host server's mail factory: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.email;

import jakarta.inject.Inject;
import org.apache.commons.mail.DefaultAuthenticator;
import org.apache.commons.mail.Email;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.graylog2.configuration.EmailConfiguration;

/** Gives mails set up with the server's mail transport settings. */
public class EmailFactory {
    private final EmailConfiguration configuration;

    @Inject
    public EmailFactory(EmailConfiguration configuration) {
        this.configuration = configuration;
    }

    public boolean isEmailTransportEnabled() {
        return configuration.isEnabled();
    }

    public SimpleEmail simpleEmail() throws EmailException {
        return configure(new SimpleEmail());
    }

    public org.apache.commons.mail.MultiPartEmail multiPartEmail() throws EmailException {
        return configure(new org.apache.commons.mail.MultiPartEmail());
    }

    private <T extends Email> T configure(T email) throws EmailException {
        if (!isEmailTransportEnabled()) {
            throw new IllegalStateException("Email transport is not enabled in server configuration file!");
        }
        email.setHostName(configuration.getHostname());
        email.setSmtpPort(configuration.getPort());
        email.setStartTLSEnabled(configuration.isUseTls());
        if (configuration.isUseAuth()) {
            email.setAuthenticator(new DefaultAuthenticator(configuration.getUsername(), configuration.getPassword()));
        }
        if (configuration.getFromEmail() != null) {
            email.setFrom(configuration.getFromEmail());
        }
        return email;
    }
}
