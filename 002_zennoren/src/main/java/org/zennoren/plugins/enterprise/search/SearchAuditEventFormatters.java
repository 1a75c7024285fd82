/*
 * Provides a fixed map of audit log format descriptors, keyed by namespace and object type. It
 * currently holds one entry, for search jobs.
 */
package org.zennoren.plugins.enterprise.search;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.auditlog.formatter.FormatDescriptor;

import static org.zennoren.plugins.auditlog.formatter.FormatDescriptor.buildObject;

/**
 * Audit log format descriptors for the audit events of searches ("views" namespace), keyed by
 * namespace and object type.
 */
public class SearchAuditEventFormatters {
    private static final GraylogURN URN = new GraylogURN();

    /**
     * searchJobId is read from the response entity, and searchId is looked up at two JSON paths:
     * the response's search_id and the first searchId path parameter. The ${if searchId} block
     * adds " for search ..." to the create message only when a search id was found.
     */
    public static final Map<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("views:search_job", buildObject(URN.pluginURN("views", "search_job", "${searchJobId}"))
                    .addAttribute("searchJobId", "$.response_entity.id")
                    .addAttribute("searchId", "$.response_entity.search_id", "$.path_params.searchId[0]")
                    .addAction("create", "search job ${searchJobId} created${if searchId} for search ${searchId}${end}")
                    .build())
            .build();
}
