package org.zennoren.plugins.datawarehouse.audit;

import com.google.common.collect.ImmutableMap;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

public class DataWarehouseAuditEventFormatter {
    private static final GraylogURN URN = new GraylogURN();

    /**
     * Each key matches the event types' namespace plus object, and each action name is the last
     * segment of the event type. For example, "data_warehouse:job:restore" resolves to the
     * "data_warehouse:job" descriptor and its "restore" action. Attributes are JSON paths into the
     * audited request.
     */
    public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("data_warehouse:config", FormatDescriptor.buildObject(URN.pluginURN(DataWarehouseAuditEventTypes.NAMESPACE, "data_warehouse_config"))
                    .addAttribute("streamIds", "$.request_entity.stream_ids")
                    .addAttribute("enabled", "$.request_entity.enabled")
                    .addAction("update", "Data Warehouse feature set to: ${enabled} for the following streams ids: \"${streamIds}\"")
                    .build())
            .put("data_warehouse:job", FormatDescriptor.buildObject(URN.pluginURN(DataWarehouseAuditEventTypes.NAMESPACE, "data_warehouse_job"))
                    .addAttribute("archives", "$.request_entity.archives")
                    .addAttribute("from", "$.query_params.from[0]")
                    .addAttribute("to", "$.query_params.to[0]")
                    .addAction("restore", "Data Warehouse archives: \"${archives}\" from: \"${from}\" to: \"${to}\" restored")
                    .addAction("delete", "Data Warehouse archives: \"${archives}\" from: \"${from}\" to: \"${to}\" deleted")
                    .build())
            .put("data_warehouse:trigger", FormatDescriptor.buildObject(URN.pluginURN(DataWarehouseAuditEventTypes.NAMESPACE, "data_warehouse_trigger"))
                    .addAttribute("jobId", "$.query_params.jobId")
                    .addAction("cancel", "cancel Data Warehouse job trigger: \"${jobId}\"")
                    .build())
            .put("data_warehouse:restored_archive", FormatDescriptor.buildObject(URN.pluginURN(DataWarehouseAuditEventTypes.NAMESPACE, "data_warehouse_restored_archive"))
                    .addAttribute("archiveId", "$.path_params.archiveId")
                    .addAttribute("restoredOperationId", "$.path_params.restoredOperationId")
                    .addAction("delete", "Deleting restored operation:  \"${restoredOperationId}\" for Data Warehouse archive: \"${archiveId}\"")
                    .build())
            .build();
}
