/*
 * Declares the audit event type names for asset management and the formatting rules that turn each
 * recorded asset event into a readable message. Every type name joins namespace, object and action
 * with colons, and all of them are registered through auditEventTypes(). The nested Formatter maps
 * each namespace:object prefix to a descriptor whose actions match the action suffixes. A new
 * event type therefore needs a constant, an entry in the registered set and an action in the
 * matching descriptor.
 */
package org.zennoren.plugins.securityapp.asset.rest;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

public class AssetAuditEventTypes implements PluginAuditEventTypes {
    /**
     * First segment of every event type string. The descriptor keys in Formatter repeat it
     * literally, so changing it here means changing those keys too.
     */
    private static final String NAMESPACE = "assets";

    /**
     * Object segments. SOURCE_BACKEND and IMPORT_BACKEND produce the segments source and import,
     * not the constant names, and each value must match the second part of a descriptor key.
     */
    private static final String ASSET = "asset";
    private static final String CATEGORY = "category";
    private static final String PRIORITY = "priority";
    private static final String SOURCE_BACKEND = "source";
    private static final String IMPORT_BACKEND = "import";
    private static final String VULNERABILITY_SCANNERS = "vulnerability_scanners";

    /**
     * For example, ASSET_CREATE joins assets, asset and :create into assets:asset:create. Its
     * prefix assets:asset selects the descriptor and its suffix create selects the action. These
     * constants are the values that endpoints name in their audit annotations.
     */
    public static final String ASSET_CREATE = NAMESPACE + ":" + ASSET + ":create";
    public static final String ASSET_UPDATE = NAMESPACE + ":" + ASSET + ":update";
    public static final String ASSET_DELETE = NAMESPACE + ":" + ASSET + ":delete";

    /**
     * Category and priority events use only create, update and delete. Their descriptors read the
     * category or text from either the request or the response entity, so the message has a value
     * whichever one the call carries.
     */
    public static final String CATEGORY_CREATE = NAMESPACE + ":" + CATEGORY + ":create";
    public static final String CATEGORY_UPDATE = NAMESPACE + ":" + CATEGORY + ":update";
    public static final String CATEGORY_DELETE = NAMESPACE + ":" + CATEGORY + ":delete";

    public static final String PRIORITY_CREATE = NAMESPACE + ":" + PRIORITY + ":create";
    public static final String PRIORITY_UPDATE = NAMESPACE + ":" + PRIORITY + ":update";
    public static final String PRIORITY_DELETE = NAMESPACE + ":" + PRIORITY + ":delete";

    /**
     * Source events show a name that their descriptor reads from the title field of the request or
     * response entity.
     */
    public static final String SOURCE_BACKEND_CREATE = NAMESPACE + ":" + SOURCE_BACKEND + ":create";
    public static final String SOURCE_BACKEND_UPDATE = NAMESPACE + ":" + SOURCE_BACKEND + ":update";
    public static final String SOURCE_BACKEND_DELETE = NAMESPACE + ":" + SOURCE_BACKEND + ":delete";

    /**
     * Import mappings have three actions beyond create, update and delete: import, clear and
     * sync_schedule, each with a matching action in the assets:import descriptor.
     */
    public static final String IMPORT_BACKEND_CREATE = NAMESPACE + ":" + IMPORT_BACKEND + ":create";
    public static final String IMPORT_BACKEND_UPDATE = NAMESPACE + ":" + IMPORT_BACKEND + ":update";
    public static final String IMPORT_BACKEND_DELETE = NAMESPACE + ":" + IMPORT_BACKEND + ":delete";
    /**
     * The clear message reports the count read from the response entity's assets_cleared field.
     */
    public static final String IMPORT_BACKEND_IMPORT = NAMESPACE + ":" + IMPORT_BACKEND + ":import";
    public static final String IMPORT_BACKEND_CLEAR = NAMESPACE + ":" + IMPORT_BACKEND + ":clear";
    public static final String IMPORT_BACKEND_SYNC_SCHEDULE = NAMESPACE + ":" + IMPORT_BACKEND + ":sync_schedule";

    /**
     * Vulnerability scanner events add upload to the import-mapping actions, giving seven in all,
     * and each has a matching action in the assets:vulnerability_scanners descriptor.
     */
    public static final String VULNERABILITY_SCANNERS_CREATE = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":create";
    public static final String VULNERABILITY_SCANNERS_UPDATE = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":update";
    public static final String VULNERABILITY_SCANNERS_DELETE = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":delete";
    public static final String VULNERABILITY_SCANNERS_IMPORT = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":import";
    /**
     * The upload message takes the scanner type from the type path parameter and the success and
     * failure counts from the response entity.
     */
    public static final String VULNERABILITY_SCANNERS_UPLOAD = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":upload";
    public static final String VULNERABILITY_SCANNERS_CLEAR = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":clear";
    public static final String VULNERABILITY_SCANNERS_SYNC_SCHEDULE = NAMESPACE + ":" + VULNERABILITY_SCANNERS + ":sync_schedule";

    /**
     * All 25 event types: three each for asset, category, priority and source, six for import and
     * seven for vulnerability scanners. The Guava set keeps insertion order and is immutable. A
     * duplicate added here is collapsed rather than rejected, so an accidentally reused name goes
     * unnoticed.
     */
    private static final Set<String> EVENT_TYPES = ImmutableSet.<String>builder()
            .add(ASSET_CREATE)
            .add(ASSET_UPDATE)
            .add(ASSET_DELETE)

            .add(CATEGORY_CREATE)
            .add(CATEGORY_UPDATE)
            .add(CATEGORY_DELETE)

            .add(PRIORITY_CREATE)
            .add(PRIORITY_UPDATE)
            .add(PRIORITY_DELETE)

            .add(SOURCE_BACKEND_CREATE)
            .add(SOURCE_BACKEND_UPDATE)
            .add(SOURCE_BACKEND_DELETE)

            .add(IMPORT_BACKEND_CREATE)
            .add(IMPORT_BACKEND_UPDATE)
            .add(IMPORT_BACKEND_DELETE)
            .add(IMPORT_BACKEND_IMPORT)
            .add(IMPORT_BACKEND_CLEAR)
            .add(IMPORT_BACKEND_SYNC_SCHEDULE)

            .add(VULNERABILITY_SCANNERS_CREATE)
            .add(VULNERABILITY_SCANNERS_UPDATE)
            .add(VULNERABILITY_SCANNERS_DELETE)
            .add(VULNERABILITY_SCANNERS_IMPORT)
            .add(VULNERABILITY_SCANNERS_UPLOAD)
            .add(VULNERABILITY_SCANNERS_CLEAR)
            .add(VULNERABILITY_SCANNERS_SYNC_SCHEDULE)

            .build();

    /**
     * Returns the shared immutable set, so callers cannot change the registered types.
     */
    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    /**
     * Holds only static data, the message descriptors, keyed by the same namespace:object prefixes
     * used in the event type constants above.
     */
    public static class Formatter {
        /**
         * Builds the plugin URNs that identify each described object kind by namespace and object
         * name.
         */
        private static final GraylogURN URN = new GraylogURN();

        /**
         * Each descriptor gives attributes with candidate JSON paths and actions with message
         * templates that use ${name} placeholders. The id attribute lists the response entity and
         * the id path parameter as alternatives, which covers calls such as delete that return no
         * entity. In the sync_schedule templates, ${if enabled} picks a branch: with enabled true
         * and interval_hours 6 the text reads "has been enabled to occur every 6 hours", and with
         * enabled false it reads "has been disabled". Guava rejects a duplicate key when this map
         * is built.
         */
        public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
                .put(
                        "assets:asset",
                        FormatDescriptor.buildObject(URN.pluginURN("assets", "asset"))
                                .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                                .addAttribute("type", "$.request_entity.details.type")
                                .addAttribute("name", "$.request_entity.name")
                                .addAttribute("owner", "$.request_entity.details.owner")
                                .addAttribute("hostnames", "$.request_entity.details.hostnames")
                                .addAttribute("ipAddresses", "$.request_entity.details.ip_addresses")
                                .addAttribute("macAddresses", "$.request_entity.details.mac_addresses")
                                .addAttribute("firstName", "$.request_entity.details.first_name")
                                .addAttribute("lastName", "$.request_entity.details.last_name")
                                .addAttribute("userIds", "$.request_entity.details.user_ids")
                                .addAttribute("usernames", "$.request_entity.details.usernames")
                                .addAttribute("emailAddresses", "$.request_entity.details.email_addresses")
                                .addAction("create", "${type} asset \"${name}\" created with ID ${id}.")
                                .addAction("update", "${type} asset ${id}/${name} updated.")
                                .addAction("delete", "asset ${id} deleted.")
                                .build()
                )
                .put(
                        "assets:category",
                        FormatDescriptor.buildObject(URN.pluginURN("assets", "category"))
                                .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                                .addAttribute("category", "$.response_entity.category", "$.request_entity.category")
                                .addAction("create", "asset category \"${category}\" created with ID ${id}.")
                                .addAction("update", "asset category ${id} updated to \"${category}\".")
                                .addAction("delete", "asset category ${id} deleted.")
                                .build()
                )
                .put(
                        "assets:priority",
                        FormatDescriptor.buildObject(URN.pluginURN("assets", "priority"))
                                .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                                .addAttribute("text", "$.request_entity.text", "$.response_entity.text")
                                .addAction("create", "asset priority \"${text}\" created with ID ${id}.")
                                .addAction("update", "asset priority ${id} updated to \"${text}\".")
                                .addAction("delete", "asset priority ${id} deleted.")
                                .build()
                )
                .put(
                        "assets:source",
                        FormatDescriptor.buildObject(URN.pluginURN("assets", "source"))
                                .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]", "$.id")
                                .addAttribute("name", "$.request_entity.title", "$.response_entity.title")
                                .addAction("create", "asset source \"${name}\" created with ID ${id}.")
                                .addAction("update","asset source ${id}/${name} updated.")
                                .addAction("delete","asset source ${id} deleted.")
                                .build()
                )
                .put(
                        "assets:import",
                        FormatDescriptor.buildObject(URN.pluginURN("assets", "import"))
                                .addAttribute("id", "$.response_entity.backend.id", "$.path_params.importId[0]")
                                .addAttribute("sourceId", "$.response_entity.sourceId", "$.path_params.sourceId[0]")
                                .addAttribute("name", "$.request_entity.title", "$.response_entity.backend.title")
                                .addAttribute("assetsCleared", "$.response_entity.assets_cleared")
                                .addAttribute("enabled", "$.request_entity.enabled")
                                .addAttribute("intervalHours", "$.request_entity.interval_hours")
                                .addAction("create", "asset import mapping \"${name}\" created with ID ${id} on source ${sourceId}.")
                                .addAction("update", "asset import mapping ${id}/${name} updated.")
                                .addAction("delete", "asset import mapping ${id} deleted.")
                                .addAction("import", "asset import mapping ${id} import initiated.")
                                .addAction("clear", "${assetsCleared} assets for import mapping ${id} were cleared.")
                                .addAction("sync_schedule", "Sync for import mapping ${id} has been ${if enabled}enabled to occur every ${intervalHours} hours${else}disabled${end}.")
                                .build()
                )
                .put(
                        "assets:vulnerability_scanners",
                        FormatDescriptor.buildObject(URN.pluginURN("assets", "vulnerability_scanners"))
                                .addAttribute("id", "$.response_entity.id", "$.path_params.id[0]")
                                .addAttribute("title", "$.response_entity.title")
                                .addAttribute("type", "$.path_params.type[0]")
                                .addAttribute("successes", "$.response_entity.success_count")
                                .addAttribute("failures", "$.response_entity.failure_count")
                                .addAttribute("enabled", "$.request_entity.enabled")
                                .addAttribute("intervalHours", "$.request_entity.interval_hours")
                                .addAction("create", "Vulnerability scanner \"${title}\" created with ID ${id}.")
                                .addAction("update", "Vulnerability scanner \"${title}\" updated with ID ${id}.")
                                .addAction("delete","Vulnerability scanner ${id} deleted.")
                                .addAction("import", "Vulnerability scanner ${id} import initiated.")
                                .addAction("upload", "A ${type} vulnerability scan was uploaded with ${successes} successes and ${failures} failures.")
                                .addAction("clear", "Vulnerability scanner ${id} results cleared.")
                                .addAction("sync_schedule", "Sync for vulnerability scanner ${id} has been ${if enabled}enabled to occur every ${intervalHours} hours${else}disabled${end}.")
                                .build()
                )
                .build();
    }
}
