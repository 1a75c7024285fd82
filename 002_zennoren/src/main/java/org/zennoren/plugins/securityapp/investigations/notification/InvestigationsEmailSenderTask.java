/*
 * Builds and sends one assignment email for a single investigation. run is a chain of guarded
 * steps: check that email transport is configured, create the message, set the body from
 * EmailTemplateBuilder, require a sender address, set the subject, add recipients and send. Any
 * step that fails logs the reason and returns, so nothing is sent after a failed step and no
 * EmailException leaves the task. Recipients come from getEmailAddresses, which resolves the
 * assignee either as a user or as a team of users.
 */
package org.zennoren.plugins.securityapp.investigations.notification;

import com.google.common.collect.Iterables;
import com.google.inject.assistedinject.Assisted;
import com.google.inject.assistedinject.AssistedInject;

import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.SimpleEmail;
import org.zennoren.plugins.security.teams.TeamDTO;
import org.zennoren.plugins.security.teams.TeamsService;
import org.zennoren.plugins.securityapp.investigations.model.Investigation;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.email.EmailFactory;
import org.graylog2.shared.users.UserService;
import org.graylog2.web.customization.CustomizationConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InvestigationsEmailSenderTask implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(InvestigationsEmailSenderTask.class);
    /**
     * Appended to the log line of each step that abandons the send.
     */
    private static final String CANNOT_SEND_MESSAGE = "Cannot send investigation assignment notification.";

    private final EmailFactory emailFactory;
    private final Investigation investigation;
    private final UserService userService;
    private final TeamsService teamsService;
    private final EmailTemplateBuilder templateBuilder;
    private final CustomizationConfig customizationConfig;

    @AssistedInject
    public InvestigationsEmailSenderTask(@Assisted Investigation investigation,
                                         EmailFactory emailFactory,
                                         UserService userService,
                                         TeamsService teamsService,
                                         EmailTemplateBuilder templateBuilder,
                                         CustomizationConfig customizationConfig) {
        this.emailFactory = emailFactory;
        this.investigation = investigation;
        this.userService = userService;
        this.teamsService = teamsService;
        this.templateBuilder = templateBuilder;
        this.customizationConfig = customizationConfig;
    }

    @Override
    public void run() {
        if (!emailFactory.isEmailTransportEnabled()) {
            LOG.warn("Email transport settings have not been configured. " + CANNOT_SEND_MESSAGE);
            return;
        }
        SimpleEmail email;
        try {
            email = emailFactory.simpleEmail();
        } catch (EmailException e) {
            LOG.error("Email transport could not be initialized. " + CANNOT_SEND_MESSAGE, e);
            return;
        }
        try {
            email.setMsg(templateBuilder.buildEmail(investigation));
        } catch (EmailException e) {
            LOG.error("Email body could not be initialized. " + CANNOT_SEND_MESSAGE, e);
            return;
        }
        // The email created by the factory is expected to carry the configured sender; without one
        // the send is abandoned here.
        if (email.getFromAddress() == null) {
           LOG.error("The email send from address cannot be blank. " + CANNOT_SEND_MESSAGE);
           return;
        }
        email.setSubject(customizationConfig.productName() + " investigation assigned: " + investigation.name());
        try {
            Set<String> emailAddresses = getEmailAddresses(investigation);
            String[] emailArray = Iterables.toArray(emailAddresses, String.class);
            // Exactly one address goes in To; with several, all go in Bcc, so team members do not
            // see each other's addresses.
            if (emailAddresses.size() == 1) {
                email.addTo(emailArray);
            } else {
                email.addBcc(emailArray);
            }
        } catch (EmailException e) {
            LOG.error("Email to addresses could not be initialized. " + CANNOT_SEND_MESSAGE, e);
            return;
        }

        try {
            email.send();
        } catch (EmailException e) {
            LOG.error("Failed to send Investigation assignment email.", e);
        }
    }

    private Set<String> getEmailAddresses(Investigation investigation) {
        // An empty assignee id yields no recipients without any user or team lookup.
        if (StringUtils.isEmpty(investigation.assignedTo())) {
            LOG.debug("The specified investigation is not assigned. Email will not be sent.");
            return Collections.emptySet();
        }
        User user = userService.loadById(investigation.assignedTo());
        // A matched user with no email yields no recipients; the team lookup is tried only when no
        // user has the id.
        if (user != null) {
            if (StringUtils.isNotEmpty(user.getEmail())) {
                return Collections.singleton(user.getEmail());
            }
        } else {
            Optional<TeamDTO> team = teamsService.get(investigation.assignedTo());
            if (team.isPresent()) {
                // Members that do not load as users and members without an email are dropped. The
                // set collapses duplicates, so two members sharing one address count once and can
                // end up as a single To recipient.
                return team.get().users().stream()
                    .map(userService::loadById)
                    .filter(Objects::nonNull)
                    .map(User::getEmail)
                    .filter(StringUtils::isNotEmpty)
                    .collect(Collectors.toSet());
            }
        }
        return Collections.emptySet();
    }

    /**
     * Guice assisted injection implements this: the caller passes the investigation, and the
     * remaining constructor arguments are injected.
     */
    public interface Factory {
        InvestigationsEmailSenderTask create(Investigation investigation);
    }
}
