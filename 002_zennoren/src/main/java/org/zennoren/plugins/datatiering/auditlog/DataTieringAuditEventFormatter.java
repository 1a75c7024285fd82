/*
 * Supplies the audit log format descriptor for warm tier repository events. The URN names the
 * object after the repository, whose name is taken from one of two JSON paths: the request body's
 * name field or the first name path parameter. The create and delete actions each get their own
 * message text.
 */
package org.zennoren.plugins.datatiering.auditlog;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

import static org.zennoren.plugins.auditlog.formatter.FormatDescriptor.buildObject;

/**
 * How the audit log renders the events of {@link DataTieringAuditEventTypes}, keyed by
 * "data_tiering:<object>".
 */
public class DataTieringAuditEventFormatter {
    /**
     * A single URN helper, shared by every descriptor in this class.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * This key must equal the prefix of the event strings in DataTieringAuditEventTypes,
     * data_tiering:warm_tier_repository, so that the :create and :delete events find these action
     * texts.
     */
    public static final Map<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put(DataTieringAuditEventTypes.NAMESPACE + ":warm_tier_repository",
                    buildObject(URN.pluginURN(DataTieringAuditEventTypes.NAMESPACE, "warm_tier_repository", "${name}"))
                            .addAttribute("name", "$.request_entity.name", "$.path_params.name[0]")
                            .addAction("create", "Warm tier repository \"${name}\" created")
                            .addAction("delete", "Warm tier repository \"${name}\" deleted")
                            .build())
            .build();
}
