/*
 * Declares the twelve audit event type names for the content UI objects and how the audit log
 * formats them. Each name joins the namespace, an object and an action. auditEventTypes returns
 * the full set. FORMAT_DESCRIPTORS maps each namespace:object prefix to a descriptor built by one
 * shared helper, so all four objects get the same id and title rules and the same message wording.
 */
package org.zennoren.plugins.contentui;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

/**
 * Audit event types of the content UI resources, each shaped "content_ui:<object>:<action>".
 */
public class ContentUiAuditEventTypes implements PluginAuditEventTypes {
    /**
     * Prefix of every event name and format key here, so changing it renames all of them.
     */
    private static final String NAMESPACE = "content_ui";

    /**
     * Resolves to content_ui:indicator_template:create. The format key for each group of three is
     * the name without its action part.
     */
    public static final String INDICATOR_TEMPLATE_CREATE = NAMESPACE + ":indicator_template:create";
    public static final String INDICATOR_TEMPLATE_UPDATE = NAMESPACE + ":indicator_template:update";
    public static final String INDICATOR_TEMPLATE_DELETE = NAMESPACE + ":indicator_template:delete";
    public static final String SUMMARY_TEMPLATES_CREATE = NAMESPACE + ":summary_templates:create";
    public static final String SUMMARY_TEMPLATES_UPDATE = NAMESPACE + ":summary_templates:update";
    public static final String SUMMARY_TEMPLATES_DELETE = NAMESPACE + ":summary_templates:delete";
    public static final String EVENT_TYPE_CATEGORY_CREATE = NAMESPACE + ":event_type_category:create";
    public static final String EVENT_TYPE_CATEGORY_UPDATE = NAMESPACE + ":event_type_category:update";
    public static final String EVENT_TYPE_CATEGORY_DELETE = NAMESPACE + ":event_type_category:delete";
    public static final String EXTERNAL_ACTIONS_CREATE = NAMESPACE + ":external_actions:create";
    public static final String EXTERNAL_ACTIONS_UPDATE = NAMESPACE + ":external_actions:update";
    public static final String EXTERNAL_ACTIONS_DELETE = NAMESPACE + ":external_actions:delete";

    /**
     * The set that auditEventTypes returns, listing all twelve constants above.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.of(
            INDICATOR_TEMPLATE_CREATE, INDICATOR_TEMPLATE_UPDATE, INDICATOR_TEMPLATE_DELETE,
            SUMMARY_TEMPLATES_CREATE, SUMMARY_TEMPLATES_UPDATE, SUMMARY_TEMPLATES_DELETE,
            EVENT_TYPE_CATEGORY_CREATE, EVENT_TYPE_CATEGORY_UPDATE, EVENT_TYPE_CATEGORY_DELETE,
            EXTERNAL_ACTIONS_CREATE, EXTERNAL_ACTIONS_UPDATE, EXTERNAL_ACTIONS_DELETE);

    /**
     * Single URN helper shared by every call to descriptor.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * How the audit log renders these events, keyed by "content_ui:<object>". The id comes from
     * the response on create and from the path on update and delete.
     */
    public static final Map<String, FormatDescriptor> FORMAT_DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put(NAMESPACE + ":indicator_template", descriptor("indicator_template", "indicator template", "$.request_entity.title"))
            .put(NAMESPACE + ":summary_templates", descriptor("summary_templates", "message summary template", "$.request_entity.title"))
            .put(NAMESPACE + ":event_type_category", descriptor("event_type_category", "event type category", "$.request_entity.title"))
            .put(NAMESPACE + ":external_actions", descriptor("external_actions", "external action", "$.request_entity.title"))
            .build();

    /**
     * Builds the format for one object. The URN carries a ${id} placeholder, id is read from the
     * response entity or the path parameter, and title from the request entity or the response
     * entity. The delete message leaves the title out. For example, a created indicator template
     * with id abc and title Foo reads: indicator template abc/"Foo" created.
     */
    private static FormatDescriptor descriptor(String object, String name, String titlePath) {
        return FormatDescriptor.buildObject(URN.pluginURN(NAMESPACE, object, "${id}"))
                .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]")
                .addAttribute("title", titlePath, "$.response_entity.title")
                .addAction("create", name + " ${id}/\"${title}\" created")
                .addAction("update", name + " ${id}/\"${title}\" updated")
                .addAction("delete", name + " ${id} deleted")
                .build();
    }

    /**
     * Returns the same immutable set on every call.
     */
    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }
}
