/*
 * Sends plain-text notification mails about traffic thresholds, license expiry and an exceeded
 * limit. Each public method fixes a subject and body and hands them to the shared private
 * sendNotifications, which checks that email transport is enabled and then mails each recipient
 * separately. The boolean result reports whether at least one mail was sent; EmailException and
 * IllegalStateException are logged and turned into false rather than propagated.
 */
package org.zennoren.plugins.license.drawdown.threshold;

import jakarta.inject.Inject;

import java.net.URI;
import java.util.Collection;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.zennoren.plugins.license.rest.model.LicenseMetricsResponse;
import org.graylog2.configuration.EmailConfiguration;
import org.graylog2.configuration.HttpConfiguration;
import org.graylog2.shared.email.EmailFactory;
import org.graylog2.shared.utilities.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mail sender for traffic threshold notifications
 */
public class TrafficThresholdEmailSender {
    private static final Logger log = LoggerFactory.getLogger(TrafficThresholdEmailSender.class);
    private final EmailFactory emailFactory;
    private final EmailConfiguration emailConfiguration;
    private final HttpConfiguration httpConfiguration;

    @Inject
    public TrafficThresholdEmailSender(EmailFactory emailFactory,
                                       EmailConfiguration emailConfiguration,
                                       HttpConfiguration httpConfiguration) {
        this.emailFactory = emailFactory;
        this.emailConfiguration = emailConfiguration;
        this.httpConfiguration = httpConfiguration;
    }


    /**
     * Subject and body both depend on whether metrics reports a percentRemaining.
     */
    public boolean sendNotifications(Collection<String> recipients, LicenseMetricsResponse metrics) {
        var body = buildBody(metrics);
        var subject = buildSubject(metrics);
        return sendNotifications(recipients, body, subject);
    }

    /**
     * Fixed text with no metrics; recipients are handled as in sendNotifications.
     */
    public boolean sendExpiredEmail(Collection<String> recipients) {
        var body = "Your Graylog license has expired.\n" +
                "\n" +
                "Please contact Graylog’s Customer Success Team <success@support.example>.\n";
        return sendNotifications(recipients, body, "License has expired");
    }

    /**
     * Fixed text; returns false when transport is disabled or no mail got through.
     */
    public boolean sendExceededEmail(Collection<String> recipients) {
        var body = "Output traffic of your Graylog cluster has exceeded the provisioned license traffic limit.\n" +
                "The license is now inactive.\n" +
                "\n" +
                "Please contact Graylog’s Customer Success Team <success@support.example>.\n";
        return sendNotifications(recipients, body, "License limit exceeded");
    }

    /**
     * With transport disabled nothing is attempted; an empty recipient list reduces to the
     * identity value false.
     */
    private boolean sendNotifications(Collection<String> recipients, String body, String subject) {
        if (!emailFactory.isEmailTransportEnabled()) {
            log.error("Email notifications configured for {} recipients, but email transport is not enabled in server configuration file!", recipients.size());
            return false;
        }
        try {
            // reduce consumes every mapped element, so all recipients are mailed even after one
            // succeeds; for example, results false, true, false give true.
            return recipients.stream()
                    .map(recipient -> sendMail(recipient, body, subject))
                    .reduce(false, (a, b) -> a || b);
        } catch (IllegalStateException e) {
            log.error(e.getMessage(), e);
            return false;
        }
    }

    private boolean sendMail(String recipient, String body, String subject) {
        try {
            // A fresh message per recipient keeps each address off the other recipients' mails.
            final SimpleEmail email = emailFactory.simpleEmail();
            email.addTo(recipient);
            email.setSubject(subject);
            email.setMsg(body);
            email.send();
            return true;
        } catch (EmailException e) {
            log.error("Unable to send traffic threshold warning to <{}>.", recipient, e);
            return false;
        }
    }

    private String buildSubject(LicenseMetricsResponse metrics) {
        // A null percentRemaining is taken to mean there is no active license.
        if (metrics.percentRemaining() == null) {
            return "No active Graylog license!";
        }
        return "Traffic is approaching license limit. Your Graylog license is at risk of becoming inactive.";
    }

    private String buildBody(LicenseMetricsResponse metrics) {
        // Links the web interface URI from email configuration, falling back to the HTTP external
        // URI when that is null.
        URI publicUri = ObjectUtils.firstNonNull(emailConfiguration.getWebInterfaceUri(),
                httpConfiguration.getHttpExternalUri());

        // If any of the three metrics is missing, the inactive-license text is used instead of the
        // figures.
        if (metrics.percentRemaining() == null
                || metrics.totalProvisioned() == null
                || metrics.estDaysToDepletion() == null) {
            return StringUtils.f("Your license is invalid/inactive.\n" +
                    "Output traffic of your Graylog cluster at %s has exceeded the provisioned volume or your license has expired.\n" +
                    "\n" +
                    "Please contact Graylog’s Customer Success Team <success@support.example>.\n", publicUri);
        }
        // Percent used is 100 minus the truncated percentRemaining: if percentRemaining is 8.7,
        // intValue gives 8 and the text reads "exceeded 92%"; %% prints a literal percent sign.
        return StringUtils.f("Output traffic of your Graylog cluster at %s exceeded %d%% of the provisioned volume.\n" +
                "\n" +
                "Total provisioned volume: %d\n" +
                "Estimated days remaining: %d\n" +
                "\n" +
                "Please contact Graylog’s Customer Success Team <success@support.example>.\n",
                publicUri, 100 - metrics.percentRemaining().intValue(), metrics.totalProvisioned(), metrics.estDaysToDepletion());
    }
}
