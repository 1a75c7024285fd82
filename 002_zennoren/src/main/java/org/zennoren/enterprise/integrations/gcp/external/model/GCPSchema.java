/*
 * Holds the field names for GCP log data as public string constants, grouped by topic: VPC and
 * instance endpoints, firewall rules, service and method, resources, authentication, authorization
 * and request metadata. Each value is its constant's name in lower case, so every value starts
 * with gcp_. The class has no methods or state. As compile-time constants these strings are copied
 * into the classes that use them, so a changed value takes effect there only after those classes
 * are recompiled.
 */
package org.zennoren.enterprise.integrations.gcp.external.model;

public class GCPSchema {
    /**
     * These are the destination-side VPC keys; the source-side subnet and name keys below use the
     * same suffixes, so source and destination fields pair up by name.
     */
    public static final String GCP_DESTINATION_VPC_SUBNET = "gcp_destination_vpc_subnet", GCP_DESTINATION_VPC_NAME="gcp_destination_vpc_name";

    /**
     * The source keys split the project of the instance from the project of the VPC, the same
     * split as the two destination project keys further down.
     */
    public static final String GCP_SOURCE_INSTANCE_PROJECT_ID = "gcp_source_instance_project_id",
            GCP_SOURCE_VPC_PROJECT_ID = "gcp_source_vpc_project_id", GCP_SOURCE_VPC_SUBNET = "gcp_source_vpc_subnet",GCP_SOURCE_VPC_NAME="gcp_source_vpc_name";

    public static final String GCP_REPORTER = "gcp_reporter";

    public static final String GCP_SOURCE_SERVICE_ACCOUNT = "gcp_source_service_account";

    /**
     * Service-account keys pair source with target, not source with destination as the VPC and
     * project keys do.
     */
    public static final String GCP_TARGET_SERVICE_ACCOUNT = "gcp_target_service_account";
    public static final String GCP_DESTINATION_INSTANCE_PROJECT_ID = "gcp_destination_instance_project_id",
            GCP_DESTINATION_VPC_PROJECT_ID = "gcp_destination_vpc_project_id";

    /**
     * Source range, destination range, port info, source tag and target tag of a firewall rule
     * each get their own field name.
     */
    public static final String GCP_FIREWALL_RULE_SOURCE_RANGE = "gcp_firewall_rule_source_range",
                                GCP_FIREWALL_RULE_DESTINATION_RANGE = "gcp_firewall_rule_destination_range",
                                GCP_FIREWALL_RULE_IP_PORT_INFO = "gcp_firewall_rule_ip_port_info",
                                GCP_FIREWALL_RULE_SOURCE_TAG = "gcp_firewall_rule_source_tag",
                                GCP_FIREWALL_RULE_TARGET_TAG = "gcp_firewall_rule_target_tag";

    public static final String GCP_SERVICE_NAME = "gcp_service_name",GCP_METHOD_NAME="gcp_method_name";

    public static final String GCP_RESOURCE_NAME = "gcp_resource_name",
                                GCP_RESOURCE_CURRENT_LOCATIONS="gcp_resource_current_locations",
                                GCP_RESOURCE_ORIGINAL_LOCATIONS="gcp_resource_original_locations",
                                GCP_RESOURCE_ORIGINAL_STATE="gcp_resource_original_state";

    public static final String GCP_NUM_RESPONSE_ITEMS="gcp_num_response_items",GCP_STATUS_DETAILS="gcp_status_details";

    /**
     * GCP_SERVICE_ACCOUNT_KEY sits in this group, but its value lacks the authentication part that
     * the other keys here carry.
     */
    public static final String   GCP_AUTHENTICATION_PRINCIPAL_EMAIL = "gcp_authentication_principal_email",
                                 GCP_AUTHENTICATION_AUTHORITY_SELECTOR="gcp_authentication_authority_selector",
                                 GCP_AUTHENTICATION_THIRD_PARTY_PRINCIPAL="gcp_authentication_third_party_principal",
                                 GCP_SERVICE_ACCOUNT_KEY="gcp_service_account_key",
                                 GCP_AUTHENTICATION_DELEGATION_INFO="gcp_authentication_delegation_info",
                                 GCP_AUTHENTICATION_PRINCIPAL_SUBJECT="gcp_authentication_principal_subject";


    /**
     * This single authorization key stands apart from the per-part authorization keys at the end
     * of the class.
     */
    public static final String GCP_AUTHORIZATION_INFO= "gcp_authorization_info";

    /**
     * Most names here are gcp_request_metadata_ followed by a caller, request or destination part
     * and a field. The last four, gcp_request, gcp_response, gcp_metadata and gcp_service_data,
     * are top-level names without that prefix.
     */
    public static final String

    GCP_REQUEST_METADATA_CALLER_IP="gcp_request_metadata_caller_ip",GCP_REQUEST_METADATA_CALLER_USER_AGENT="gcp_request_metadata_caller_user_agent"
    ,GCP_REQUEST_METADATA_CALLER_NETWORK="gcp_request_metadata_caller_network",

    GCP_REQUEST_METADATA_REQUEST_ID="gcp_request_metadata_request_id",
    GCP_REQUEST_METADATA_REQUEST_METHOD="gcp_request_metadata_request_method",
    GCP_REQUEST_METADATA_REQUEST_HEADERS="gcp_request_metadata_request_headers",
    GCP_REQUEST_METADATA_REQUEST_PATH="gcp_request_metadata_request_path",
    GCP_REQUEST_METADATA_REQUEST_HOST="gcp_request_metadata_request_host",
    GCP_REQUEST_METADATA_REQUEST_SCHEME="gcp_request_metadata_request_scheme",
    GCP_REQUEST_METADATA_REQUEST_QUERY="gcp_request_metadata_request_query",
    GCP_REQUEST_METADATA_REQUEST_TIME="gcp_request_metadata_request_time",
    GCP_REQUEST_METADATA_REQUEST_SIZE="gcp_request_metadata_request_size",
    GCP_REQUEST_METADATA_REQUEST_PROTOCOL="gcp_request_metadata_request_protocol",
    GCP_REQUEST_METADATA_REQUEST_REASON="gcp_request_metadata_request_reason",
    GCP_REQUEST_METADATA_REQUEST_AUTH_PRINCIPAL="gcp_request_metadata_request_auth_principal",
    GCP_REQUEST_METADATA_REQUEST_AUTH_AUDIENCES="gcp_request_metadata_request_auth_audiences",
    GCP_REQUEST_METADATA_REQUEST_AUTH_PRESENTER="gcp_request_metadata_request_auth_presenter",
    GCP_REQUEST_METADATA_REQUEST_AUTH_CLAIMS="gcp_request_metadata_request_auth_claims",
    GCP_REQUEST_METADATA_REQUEST_AUTH_ACCESS_LEVELS="gcp_request_metadata_request_auth_access_levels",


    GCP_REQUEST_METADATA_DESTINATION_IP="gcp_request_metadata_destination_ip", GCP_REQUEST_METADATA_DESTINATION_PORT="gcp_request_metadata_destination_port",
    GCP_REQUEST_METADATA_DESTINATION_LABELS="gcp_request_metadata_destination_labels",
    GCP_REQUEST_METADATA_DESTINATION_PRINCIPAL="gcp_request_metadata_destination_principal",
    GCP_REQUEST_METADATA_DESTINATION_REGION_CODE="gcp_request_metadata_destination_region_code",

    GCP_REQUEST="gcp_request",
    GCP_RESPONSE="gcp_response",
    GCP_METADATA="gcp_metadata",
    GCP_SERVICE_DATA="gcp_service_data";


    /**
     * Each per-part key adds a suffix such as _resource or _granted to the value of
     * GCP_AUTHORIZATION_INFO.
     */
    public static final String GCP_AUTHORIZATION_INFO_RESOURCE="gcp_authorization_info_resource",
    GCP_AUTHORIZATION_INFO_PERMISSION="gcp_authorization_info_permission",
    GCP_AUTHORIZATION_INFO_GRANTED="gcp_authorization_info_granted",
    GCP_AUTHORIZATION_INFO_SERVICE="gcp_authorization_info_service",
    GCP_AUTHORIZATION_INFO_NAME="gcp_authorization_info_name",
    GCP_AUTHORIZATION_INFO_TYPE="gcp_authorization_info_type",
    GCP_AUTHORIZATION_INFO_LABELS="gcp_authorization_info_labels",
    GCP_AUTHORIZATION_INFO_UID="gcp_authorization_info_uid";
}
