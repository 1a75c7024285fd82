/*
 * Runs a user-configured script when an event notification fires, but only with a valid Enterprise
 * license. execute checks the license, casts the context's configuration to the script config and
 * fetches the event backlog. It then passes config, context and backlog to ScriptInvoker, and
 * failures from the invoker are turned into EventNotificationException.
 */
package org.zennoren.enterprise.integrations.notifications.script;

import jakarta.inject.Inject;

import java.util.Locale;

import org.zennoren.enterprise.integrations.EnterpriseIntegrationsLicenseChecker;
import org.zennoren.events.notifications.EventNotification;
import org.zennoren.events.notifications.EventNotificationContext;
import org.zennoren.events.notifications.EventNotificationException;
import org.zennoren.events.notifications.EventNotificationService;
import org.graylog2.plugin.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptEventNotification implements EventNotification {

    public interface Factory extends EventNotification.Factory<ScriptEventNotification> {
        @Override
        ScriptEventNotification create();
    }
    private static final Logger LOG = LoggerFactory.getLogger(ScriptEventNotification.class);

    private static final String LICENSE_CHECK_FAILED_MESSAGE =
            "Script notification failed because a valid Enterprise license was not found. A valid Enterprise license is required to use this feature.";
    private final EnterpriseIntegrationsLicenseChecker licenseChecker;
    private final EventNotificationService eventNotificationService;
    private final ScriptInvoker scriptInvoker;

    @Inject
    public ScriptEventNotification(EnterpriseIntegrationsLicenseChecker licenseChecker,
                                              EventNotificationService eventNotificationService,
                                              ScriptInvoker scriptInvoker) {
        this.licenseChecker = licenseChecker;
        this.eventNotificationService = eventNotificationService;
        this.scriptInvoker = scriptInvoker;
    }

    @Override
    public void execute(final EventNotificationContext ctx) throws EventNotificationException {
        // A failed check returns without throwing, so the notification is skipped rather than
        // reported as an error. The message is handed to the checker.
        if (!licenseChecker.checkLicenseStatus(LICENSE_CHECK_FAILED_MESSAGE)) {
            return;
        }

        // The cast and the backlog lookup sit outside the try. A different config type therefore
        // surfaces as ClassCastException, not EventNotificationException.
        final var config = (ScriptEventNotificationConfig) ctx.notificationConfig();
        final var backlog = eventNotificationService.getBacklogForEvent(ctx);
        // Catch order matters here. For the two specific exception types, only the message is kept
        // in the new exception, while any other exception is attached as the cause.
        try {
            scriptInvoker.invokeScript(config, ctx, backlog);
        } catch (ConfigurationException configEx) {
            throw new EventNotificationException(String.format(Locale.US, "Invalid script notification configuration: %s", configEx.getMessage()));
        } catch(ScriptInvoker.ScriptInvocationException scriptInvocationException){
            throw new EventNotificationException(String.format(Locale.US,"Script invocation failed: [%s]", scriptInvocationException.getMessage()));
        } catch (Exception e) {
            throw new EventNotificationException("Script invocation failed", e);
        }
    }
}
