/*
 * Declares the customization plugin's audit event type names and returns them as a single fixed
 * set to the host. Each name is built from a shared prefix plus an area and an action.
 */
package org.zennoren.plugins.customization.audit;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.graylog2.audit.PluginAuditEventTypes;

public class CustomizationAuditEventTypes implements PluginAuditEventTypes {
    /**
     * Prefix for every event name here, giving strings such as customization:theme:update.
     */
    private static final String NAMESPACE = "customization:";

    public static final String THEME_OVERRIDES_UPDATE = NAMESPACE + "theme:update";
    public static final String THEME_OVERRIDES_DELETE = NAMESPACE + "theme:delete";

    public static final String CUSTOM_NOTIFICATION_CREATE = NAMESPACE + "notification:create";
    public static final String CUSTOM_NOTIFICATION_UPDATE = NAMESPACE + "notification:update";
    public static final String CUSTOM_NOTIFICATION_DELETE = NAMESPACE + "notification:delete";

    public static final String EMAIL_NOTIFICATION_DEFAULTS_UPDATE = NAMESPACE + "email_notification_defaults:update";

    public static final String WELCOME_PAGE_FEEDS_EDIT = NAMESPACE + "welcome_page_feeds:edit";

    /**
     * A constant is reported to the host only if it is also added here; all seven constants are
     * currently included.
     */
    private static final ImmutableSet<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(THEME_OVERRIDES_UPDATE)
            .add(THEME_OVERRIDES_DELETE)
            .add(CUSTOM_NOTIFICATION_CREATE)
            .add(CUSTOM_NOTIFICATION_UPDATE)
            .add(CUSTOM_NOTIFICATION_DELETE)
            .add(EMAIL_NOTIFICATION_DEFAULTS_UPDATE)
            .add(WELCOME_PAGE_FEEDS_EDIT)
            .build();

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
