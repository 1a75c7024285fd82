/*
 * Builds an immutable lookup from audit object type keys to format descriptors for collector
 * enrollment tokens, fleets, collector configuration, collector instances and sources. Each
 * descriptor pairs a URN template with ${...} placeholders, named attributes that each list one or
 * more JSON path expressions, and per-action message templates that reuse those attribute names.
 * The placeholders in the URN and messages match attribute names declared on the same descriptor,
 * so adding a placeholder needs a matching attribute.
 */
package org.zennoren.plugins.collectors;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

import static org.zennoren.plugins.auditlog.formatter.FormatDescriptor.buildObject;

public class CollectorAuditEventFormatter {
    /**
     * Single shared URN generator used to produce the URN template for every descriptor below.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * Guava's ImmutableMap builder fails at build time on a repeated key, so each object type key
     * must stay unique. The collectors_config entry declares no attributes, so its URN and message
     * carry no placeholders. For collector_instance, fleetId and targetFleetId list only a
     * top-level path each, unlike the other attributes, which also list request, response or path
     * parameter locations.
     */
    public static final Map<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("collector_enrollment_token", buildObject(URN.collectorEnrollmentToken("${tokenId}"))
                    .addAttribute("name", "$.request_entity.name", "$.name")
                    .addAttribute("expiresAt", "$.response_entity.expires_at", "$.expiresAt")
                    .addAttribute("tokenId", "$.path_params.tokenId[0]", "$.tokenId")
                    .addAction("create", "enrollment token \"${name}\" created, expiring at ${expiresAt}")
                    .addAction("delete", "enrollment token \"${name}\" (ID ${tokenId}) deleted")
                    .build())
            .put("collector_fleet", buildObject(URN.collectorFleet("${fleetId}"))
                    .addAttribute("name", "$.request_entity.name", "$.name")
                    .addAttribute("fleetId", "$.response_entity.id",
                            "$.path_params.fleetId[0]", "$.fleetId")
                    .addAction("create", "fleet \"${name}\" created")
                    .addAction("update", "fleet \"${name}\" (ID ${fleetId}) updated")
                    .addAction("delete", "fleet \"${name}\" (ID ${fleetId}) deleted")
                    .build())
            .put("collectors_config", buildObject(URN.collectorsConfig())
                    .addAction("update", "collectors configuration updated")
                    .build())
            .put("collector_instance", buildObject(URN.collectorInstance("${instanceUid}"))
                    .addAttribute("instanceUid", "$.path_params.instanceUid[0]", "$.instanceUid")
                    .addAttribute("fleetId", "$.fleetId")
                    .addAttribute("targetFleetId", "$.targetFleetId")
                    .addAction("delete", "collector instance ${instanceUid} deleted from fleet ${fleetId}")
                    .addAction("reassign", "collector instance ${instanceUid} reassigned from fleet ${fleetId} to fleet ${targetFleetId}")
                    .build())
            .put("collector_source", buildObject(URN.collectorSource("${fleetId}", "${sourceId}"))
                    .addAttribute("name", "$.request_entity.name", "$.name")
                    .addAttribute("fleetId", "$.path_params.fleetId[0]", "$.fleetId")
                    .addAttribute("sourceId", "$.response_entity.id","$.path_params.sourceId[0]", "$.sourceId")
                    .addAction("create", "source \"${name}\" created in fleet ${fleetId}")
                    .addAction("update", "source \"${name}\" (ID ${sourceId}) updated in fleet ${fleetId}")
                    .addAction("delete", "source \"${name}\" (ID ${sourceId}) deleted from fleet ${fleetId}")
                    .build())
            .build();
}
