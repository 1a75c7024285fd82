/*
 * Declares string constants, all prefixed gw_, for Google Workspace field names; the class holds
 * no logic or state.
 */
package org.zennoren.enterprise.integrations.googleworkspace.external.model;

public class WorkspaceSchema {
    public static final String GW_TIME = "gw_time";

    public static final String GW_CUSTOMER_ID = "gw_customer_id";
    public static final String GW_UNIQUE_QUALIFIER = "gw_unique_qualifier";
    public static final String GW_ETAG = "gw_etag";
    public static final String GW_OWNER_DOMAIN = "gw_owner_domain";

    public static final String GW_EVENT_TYPE = "gw_event_type";

}
