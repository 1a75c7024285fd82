/*
 * Holds the lookup table that the audit log formatter uses to turn Data Lake audit events into
 * readable messages. Each descriptor has a plugin URN built from the shared namespace, named
 * attributes read by JSON path from the audited request, and one message template per action. In
 * each template, ${name} is filled with the attribute of that name. Only the stream_config, job,
 * trigger and restored_archive objects have entries here; the config and backend event types have
 * none in this map.
 */
package org.zennoren.plugins.datalake.audit;

import com.google.common.collect.ImmutableMap;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

/**
 * Has no instance state; all it offers is the static map below.
 */
public class DataLakeAuditEventFormatter {
    /**
     * One URN helper is shared by all four descriptors. Each pluginURN call gets NAMESPACE, which
     * already ends in a colon, and an object name such as data_lake_job.
     */
    private static final GraylogURN URN = new GraylogURN();

    /**
     * Each key matches the event types' namespace plus object, and each action name is the last
     * segment of the event type. For example, "data_lake:job:restore" resolves to the
     * "data_lake:job" descriptor and its "restore" action. Attributes are JSON paths into the
     * audited request.
     */
    public static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("data_lake:stream_config", FormatDescriptor.buildObject(URN.pluginURN(DataLakeAuditEventTypes.NAMESPACE, "data_lake_stream_config"))
                    .addAttribute("streamIds", "$.request_entity.stream_ids")
                    .addAttribute("enabled", "$.request_entity.enabled")
                    .addAction("update", "Data Lake feature set to: ${enabled} for the following streams ids: \"${streamIds}\"")
                    .build())
            .put("data_lake:job", FormatDescriptor.buildObject(URN.pluginURN(DataLakeAuditEventTypes.NAMESPACE, "data_lake_job"))
                    .addAttribute("archives", "$.request_entity.stream_ids")
                    .addAttribute("from", "$.query_params.from[0]")
                    .addAttribute("to", "$.query_params.to[0]")
                    .addAction("restore", "Data Lake archives: \"${archives}\" from: \"${from}\" to: \"${to}\" restored")
                    .addAction("delete", "Data Lake archives: \"${archives}\" from: \"${from}\" to: \"${to}\" deleted")
                    .addAction("optimize", "Data Lake archive optimized")
                    .build())
            .put("data_lake:trigger", FormatDescriptor.buildObject(URN.pluginURN(DataLakeAuditEventTypes.NAMESPACE, "data_lake_trigger"))
                    .addAttribute("jobId", "$.path_params.jobId[0]")
                    .addAction("cancel", "cancel Data Lake job trigger: \"${jobId}\"")
                    .build())
            .put("data_lake:restored_archive", FormatDescriptor.buildObject(URN.pluginURN(DataLakeAuditEventTypes.NAMESPACE, "data_lake_restored_archive"))
                    .addAttribute("streamId", "$.path_params.streamId[0]")
                    .addAttribute("restoredOperationId", "$.path_params.restoredOperationId[0]")
                    .addAction("delete", "Deleting restored operation:  \"${restoredOperationId}\" for Data Lake archive: \"${streamId}\"")
                    .build())
            .build();
}
