package org.zennoren.plugins.datalake.audit;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

import static org.zennoren.plugins.auditlog.formatter.FormatDescriptor.buildObject;

/**
 * How the audit log renders the Data Lake events of {@link DataLakeAuditEventTypes}, keyed by
 * "data_lake:<object>". Ids come from the path of the request.
 */
public class DataLakeAuditEventFormatter {
    private static final String NAMESPACE = "data_lake";
    private static final GraylogURN URN = new GraylogURN();

    public static final Map<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put(NAMESPACE + ":backend", buildObject(URN.pluginURN(NAMESPACE, "backend", "${backendId}"))
                    .addAttribute("backendId", "$.response_entity.id", "$.path_params.backendId[0]", "$.path_params.id[0]")
                    .addAttribute("title", "$.request_entity.title", "$.response_entity.title")
                    .addAction("update", "Data Lake backend ${backendId}/\"${title}\" saved")
                    .addAction("delete", "Data Lake backend ${backendId}/\"${title}\" deleted")
                    .build())
            .put(NAMESPACE + ":stream_config", buildObject(URN.pluginURN(NAMESPACE, "stream_config"))
                    .addAttribute("streamId", "$.path_params.streamId[0]")
                    .addAction("update", "Data Lake configuration of streams updated")
                    .build())
            .put(NAMESPACE + ":job", buildObject(URN.pluginURN(NAMESPACE, "job"))
                    .addAttribute("streamId", "$.path_params.streamId[0]")
                    .addAction("restore", "Data Lake retrieval started")
                    .addAction("delete", "Data Lake deletion started")
                    .addAction("optimize", "Data Lake optimization started")
                    .build())
            .put(NAMESPACE + ":restored_archive", buildObject(URN.pluginURN(NAMESPACE, "restored_archive", "${restoredOperationId}"))
                    .addAttribute("restoredOperationId", "$.path_params.restoredOperationId[0]")
                    .addAction("delete", "retrieved Data Lake data ${restoredOperationId} deleted")
                    .build())
            .put(NAMESPACE + ":trigger", buildObject(URN.pluginURN(NAMESPACE, "trigger", "${jobId}"))
                    .addAttribute("jobId", "$.path_params.jobId[0]")
                    .addAction("cancel", "Data Lake job ${jobId} cancelled")
                    .build())
            .build();
}
