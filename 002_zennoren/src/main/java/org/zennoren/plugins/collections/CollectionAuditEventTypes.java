/*
 * Names the four audit event types for collection changes, all under the "security:collection:"
 * prefix, and returns them to the audit system. The nested Formatter maps the type family to a
 * descriptor. That descriptor reads collectionId from the response body's id or the first
 * collectionId path parameter and collectionTitle from the response body, then fills one template
 * per action.
 */
package org.zennoren.plugins.collections;

import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;
import org.graylog2.audit.PluginAuditEventTypes;

/**
 * The audit event types that CollectionsResource sends, and how the audit log words them.
 */
public class CollectionAuditEventTypes implements PluginAuditEventTypes {
    private static final String PREFIX = "security:collection:";

    public static final String COLLECTION_CREATE = PREFIX + "create";
    public static final String COLLECTION_UPDATE = PREFIX + "update";
    public static final String COLLECTION_UPDATE_ENTITIES = PREFIX + "update_entities";
    public static final String COLLECTION_DELETE = PREFIX + "delete";

    private static final Set<String> EVENT_TYPES = ImmutableSet.of(
            COLLECTION_CREATE, COLLECTION_UPDATE, COLLECTION_UPDATE_ENTITIES, COLLECTION_DELETE);

    @Override
    public Set<String> auditEventTypes() {
        return EVENT_TYPES;
    }

    public static class Formatter {
        /**
         * The key drops the trailing colon, and each addAction name equals the suffix of one
         * constant above, so keep the two lists in step. "update" quotes the title only when one
         * was found. "update_entities" prints "(several)" when no collectionId could be read.
         */
        public static final Map<String, FormatDescriptor> DESCRIPTORS = Map.of(
                "security:collection", FormatDescriptor.buildObject(new GraylogURN().pluginURN("security", "collection"))
                        .addAttribute("collectionId", "$.response_entity.id", "$.path_params.collectionId[0]")
                        .addAttribute("collectionTitle", "$.response_entity.title")
                        .addAction("create", "collection \"${collectionTitle}\" (${collectionId}) created")
                        .addAction("update", "collection ${if collectionTitle}\"${collectionTitle}\" ${end}(${collectionId}) updated")
                        .addAction("update_entities", "entities of collection ${if collectionId}${collectionId}${else}(several)${end} updated")
                        .addAction("delete", "collection ${collectionId} deleted")
                        .build()
        );
    }
}
