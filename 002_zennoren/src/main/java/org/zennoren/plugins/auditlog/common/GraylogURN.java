/*
 * Builds the colon-separated URN strings that name audit log objects, always starting with PREFIX.
 * Each public method fixes one object-type name and passes it, with its ids, to the private urn
 * helper, which does all the joining. Flat methods give "type:id" or just "type". Nested ones
 * alternate parent type, parent id, child type and child id, in that order. The class holds no
 * state, so any instance gives the same strings.
 */
package org.zennoren.plugins.auditlog.common;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Builds the URNs that name the objects of audit log entries: "urn:zennoren:" followed by the
 * object type and its ids, each part separated by a colon, e.g. urn:zennoren:stream:ID or
 * urn:zennoren:dashboard:ID:widget:WIDGET_ID. The ids are often templates such as "${streamId}"
 * that the formatter fills in later.
 */
public class GraylogURN {
    /**
     * The trailing colon lets the joined parts follow directly, e.g. urn("stream", "abc") gives
     * "urn:zennoren:stream:abc"; this constant is public, so other code may depend on its exact
     * text.
     */
    public static final String PREFIX = "urn:zennoren:";

    /** The URN of a plug-in's object: namespace, object type and optional ids. */
    public String pluginURN(String namespace, String object, String... ids) {
        final String[] parts = new String[ids.length + 2];
        parts[0] = namespace;
        parts[1] = object;
        // The copy starts at slot 2, so the ids never overwrite namespace or object; the array was
        // sized ids.length + 2 for exactly this.
        System.arraycopy(ids, 0, parts, 2, ids.length);
        return urn(parts);
    }

    public String alarmCallback(String id) {
        return urn("alarm_callback", id);
    }

    public String alarmCallbackType(String id) {
        return urn("alarm_callback_type", id);
    }

    public String alertCondition(String id) {
        return urn("alert_condition", id);
    }

    public String alertConditionType(String id) {
        return urn("alert_condition_type", id);
    }

    /**
     * Methods without parameters give a URN with no id segment, e.g.
     * "urn:zennoren:authentication_http_header_config".
     */
    public String authenticationHTTPHeaderConfig() {
        return urn("authentication_http_header_config");
    }

    public String authenticationProviderConfiguration() {
        return urn("authentication_provider_configuration");
    }

    public String blacklistFilter(String id) {
        return urn("blacklist_filter", id);
    }

    public String clusterConfiguration(String id) {
        return urn("cluster_configuration", id);
    }

    public String collection(String id) {
        return urn("collection", id);
    }

    public String collectorEnrollmentToken(String id) {
        return urn("collector_enrollment_token", id);
    }

    public String collectorFleet(String id) {
        return urn("collector_fleet", id);
    }

    public String collectorInstance(String id) {
        return urn("collector_instance", id);
    }

    /**
     * The source nests under the "collector_fleet" type, e.g. collectorSource("F", "S") gives
     * "urn:zennoren:collector_fleet:F:source:S".
     */
    public String collectorSource(String id1, String id2) {
        return urn("collector_fleet", id1, "source", id2);
    }

    public String collectorsConfig() {
        return urn("collectors_config");
    }

    public String contentPack(String id) {
        return urn("content_pack", id);
    }

    public String contentPackEntity(String id1, String id2) {
        return urn("content_pack", id1, "entity", id2);
    }

    public String dashboard(String id) {
        return urn("dashboard", id);
    }

    /**
     * The widget nests under its dashboard, so id1 must be the dashboard id and id2 the widget id:
     * "urn:zennoren:dashboard:D:widget:W".
     */
    public String dashboardWidget(String id1, String id2) {
        return urn("dashboard", id1, "widget", id2);
    }

    /**
     * Unlike dashboardWidget, this is a flat type of its own that takes one id:
     * "urn:zennoren:dashboard_widget_positions:D".
     */
    public String dashboardWidgetPositions(String id) {
        return urn("dashboard_widget_positions", id);
    }

    public String esIndex(String id) {
        return urn("es_index", id);
    }

    public String esIndexRange(String id) {
        return urn("es_index_range", id);
    }

    public String esIndexRangeUpdateJob() {
        return urn("es_index_range_update_job");
    }

    public String esIndexRetention() {
        return urn("es_index_retention");
    }

    public String esIndexRetentionStrategy(String id) {
        return urn("es_index_retention_strategy", id);
    }

    public String esIndexRotation() {
        return urn("es_index_rotation");
    }

    public String esIndexRotationStrategy(String id) {
        return urn("es_index_rotation_strategy", id);
    }

    public String esIndexTemplate() {
        return urn("es_index_template");
    }

    public String esWriteIndex(String id) {
        return urn("es_write_index", id);
    }

    public String esWriteIndexUpdateJob() {
        return urn("es_write_index_update_job");
    }

    public String fieldTypeMapping() {
        return urn("field_type_mapping");
    }

    public String gettingStartedGuideOptOut() {
        return urn("getting_started_guide_opt_out");
    }

    public String grokPattern(String id) {
        return urn("grok_pattern", id);
    }

    public String grokPatternImport() {
        return urn("grok_pattern_import");
    }

    public String indexFieldTypeProfile() {
        return urn("index_field_type_profile");
    }

    public String indexSet(String id) {
        return urn("index_set", id);
    }

    public String indexSetDefaultTemplate() {
        return urn("index_set_default_template");
    }

    public String loadBalancerStatus() {
        return urn("load_balancer_status");
    }

    public String logLevel() {
        return urn("log_level");
    }

    public String lookupTable() {
        return urn("lookup_table");
    }

    public String lookupTableAdapter() {
        return urn("lookup_table_adapter");
    }

    public String lookupTableCache() {
        return urn("lookup_table_cache");
    }

    public String messageDecorator(String id) {
        return urn("message_decorator", id);
    }

    public String messageInput(String id) {
        return urn("message_input", id);
    }

    /**
     * The extractor nests under its input ("message_input:I:extractor:E"), while
     * messageInputExtractorOrder below is a separate flat type that takes only the input id.
     */
    public String messageInputExtractor(String id1, String id2) {
        return urn("message_input", id1, "extractor", id2);
    }

    public String messageInputExtractorOrder(String id) {
        return urn("message_input_extractor_order", id);
    }

    public String messageInputStaticField(String id1, String id2) {
        return urn("message_input", id1, "static_field", id2);
    }

    public String messageInputType(String id) {
        return urn("message_input_type", id);
    }

    public String messageOutput(String id) {
        return urn("message_output", id);
    }

    public String messageProcessing() {
        return urn("message_processing");
    }

    public String messageProcessorConfiguration() {
        return urn("message_processor_configuration");
    }

    public String node(String id) {
        return urn("node", id);
    }

    public String nodeShutdown() {
        return urn("node_shutdown");
    }

    public String nodeStartup() {
        return urn("node_startup");
    }

    public String role(String id) {
        return urn("role", id);
    }

    public String roleMembership(String id) {
        return urn("role_membership", id);
    }

    public String savedSearch(String id) {
        return urn("saved_search", id);
    }

    public String session() {
        return urn("session");
    }

    public String stream(String id) {
        return urn("stream", id);
    }

    /**
     * Both id2 and id3 follow "alert_receiver" with no label between them, e.g. ("S", "A", "B")
     * gives "urn:zennoren:stream:S:alert_receiver:A:B", so their order must stay fixed.
     */
    public String streamAlertReceiver(String id1, String id2, String id3) {
        return urn("stream", id1, "alert_receiver", id2, id3);
    }

    public String streamDestinationFilter(String id1, String id2) {
        return urn("stream", id1, "destination_filter", id2);
    }

    public String streamOutputAssignment(String id) {
        return urn("stream_output_assignment", id);
    }

    public String streamRule(String id1, String id2) {
        return urn("stream", id1, "rule", id2);
    }

    public String supporBundle() {
        return urn("support_bundle");
    }

    public String systemJob(String id) {
        return urn("system_job", id);
    }

    public String systemNotification(String id) {
        return urn("system_notification", id);
    }

    public String telemetryUserSettings() {
        return urn("telemetry_user_settings");
    }

    public String urlAllowlist() {
        return urn("url_allowlist");
    }

    public String user(String id) {
        return urn("user", id);
    }

    /**
     * The token nests under its user: ("U", "T") gives "urn:zennoren:user:U:access_token:T".
     */
    public String userAccessToken(String id1, String id2) {
        return urn("user", id1, "access_token", id2);
    }

    public String userPassword(String id) {
        return urn("user_password", id);
    }

    public String userPermissions(String id) {
        return urn("user_permissions", id);
    }

    public String userPreferences(String id) {
        return urn("user_preferences", id);
    }

    /**
     * Joins the parts with ":" and prepends PREFIX. Parts are not escaped, so a colon inside an id
     * reads as one more separator. A null part is written as the text "null" by the joining
     * collector.
     */
    private static String urn(String... parts) {
        return PREFIX + Arrays.stream(parts).collect(Collectors.joining(":"));
    }
}
