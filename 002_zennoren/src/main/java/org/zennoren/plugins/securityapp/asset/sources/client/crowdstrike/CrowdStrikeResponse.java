/*
 * Shared contract that lets the connector check errors on any response record, and holds the JSON
 * field names the records use.
 */
package org.zennoren.plugins.securityapp.asset.sources.client.crowdstrike;

import java.util.List;

public interface CrowdStrikeResponse {
    String FIELD_ERRORS = "errors";
    String FIELD_META = "meta";
    String FIELD_RESOURCES = "resources";

    List<CrowdStrikeError> errors();

    CrowdStrikePagination meta();
}
