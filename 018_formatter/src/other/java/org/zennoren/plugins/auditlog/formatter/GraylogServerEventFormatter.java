/*
 * Turns audit events into formatted events by matching each event's namespace and object against
 * two lookup tables of descriptors, built once when the class loads. format picks the table: the
 * "server" namespace is keyed by object name and every other namespace by "namespace:object". When
 * nothing matches, it returns the unknown-event form. A matched descriptor is handed to
 * FormattedServerEvent, which reads the descriptor's JSON paths from the event context once, at
 * construction, into an immutable attribute map. That map feeds the object URN, which a shared
 * template engine renders on each call, while the action's message template is returned unrendered
 * for the caller to fill.
 */
package org.zennoren.plugins.auditlog.formatter;

import com.floreysoft.jmte.Engine;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.formatter.AuditEventFormatter;
import org.graylog2.audit.formatter.FormattedAuditEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Formatter for server audit events.
 */
public class GraylogServerEventFormatter implements AuditEventFormatter {
    /**
     * Written to in two places only. It logs at error level, with the exception, when building an
     * event's attributes fails. It logs at debug level for each declared attribute that none of
     * its paths could supply. Debug output therefore lists exactly which attributes an event
     * lacked, and so which placeholders had nothing behind them.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GraylogServerEventFormatter.class);
    /**
     * One engine, shared by every formatted event, renders both the attribute templates and the
     * object URN templates.
     */
    private static final Engine TEMPLATE_ENGINE = new Engine();
    /**
     * URN templates are built with ${...} placeholders instead of values. They are filled per
     * event from the extracted attributes.
     */
    private static final GraylogURN URN = new GraylogURN();
    /**
     * Keyed by object name and used only for the "server" namespace.
     */
    private static final Map<String, FormatDescriptor> DESCRIPTORS;
    /**
     * Keyed by "namespace:object" and used for every namespace other than "server".
     */
    private static final Map<String, FormatDescriptor> PLUGIN_DESCRIPTORS;

    static {
        // Server descriptors, keyed by object name alone. Each attribute lists one or more JSON
        // paths into the event context. When several paths resolve, the last non-null one wins, so
        // list order matters. For example, alarmCallbackId takes the path parameter over the
        // response entity when both are present. Path and query parameters are indexed with [0] to
        // take their first value. Keys are case-sensitive, so "streamid" and "streamId" must match
        // the spelling each resource's context actually carries. addAttributeTemplate wraps the
        // found value in a URN template through ${value}. The object URN template and the action
        // messages refer to attributes by name as ${name}. ${if x}...${else}...${end} falls back
        // when x is absent or false. For example, a blacklist filter with no name is shown by its
        // id.
        final ImmutableMap.Builder<String, FormatDescriptor> builder = ImmutableMap.<String, FormatDescriptor>builder()
                .put("alarm_callback", FormatDescriptor.buildObject(
                        URN.alarmCallback("${alarmCallbackId}"))
                        .addAttribute("streamId", "$.path_params.streamid[0]")
                        .addAttribute("alarmCallbackId", "$.response_entity.alarmcallback_id", "$.path_params.alarmCallbackId[0]")
                        .addAttributeTemplate("alarmCallbackType", URN.alarmCallbackType("${value}"), "$.request_entity.type")
                        .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamid[0]")
                        .addAction("create", "alarm callback ${alarmCallbackId} created on stream ${streamId}")
                        .addAction("delete", "alarm callback ${alarmCallbackId} deleted from stream ${streamId}")
                        .addAction("update", "alarm callback ${alarmCallbackId} on stream ${streamId} updated")
                        .build())
                .put("alert_condition", FormatDescriptor.buildObject(
                        URN.alertCondition("${alertConditionId}"))
                        .addAttribute("streamId", "$.path_params.streamId[0]")
                        .addAttribute("alertConditionTitle", "$.request_entity.title")
                        .addAttribute("alertConditionId", "$.response_entity.alert_condition_id", "$.path_params.conditionId[0]")
                        .addAttributeTemplate("alertConditionType", URN.alertConditionType("${value}"), "$.request_entity.type")
                        .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamId[0]")
                        .addAction("create", "alert condition \"${alertConditionTitle}\" created on stream ${streamId}")
                        .addAction("delete", "alert condition ${alertConditionId} deleted from stream ${streamId}")
                        .addAction("update", "alert condition \"${alertConditionTitle}\" on stream ${streamId} updated")
                        .build())
                .put("alert_receiver", FormatDescriptor.buildObject(
                        URN.streamAlertReceiver("${streamId}", "${alertReceiverType}", "${alertReceiverId}"))
                        .addAttribute("streamId", "$.path_params.streamId[0]")
                        .addAttribute("alertReceiverId", "$.query_params.entity[0]")
                        .addAttribute("alertReceiverType", "$.query_params.type[0]")
                        .addAction("create", "alert receiver \"${alertReceiverId}\" of type \"${alertReceiverType}\" created on stream ${streamId}")
                        .addAction("delete", "alert receiver \"${alertReceiverId}\" of type \"${alertReceiverType}\" deleted from stream ${streamId}")
                        .addAction("update", "alert receiver \"${alertReceiverId}\" of type \"${alertReceiverType}\" updated on stream ${streamId}")
                        .build())
                .put("authentication_provider_configuration", FormatDescriptor.buildObject(
                        URN.authenticationProviderConfiguration())
                        .addAction("update", "authentication provider configuration updated")
                        .build())
                .put("blacklist_filter", FormatDescriptor.buildObject(
                        URN.blacklistFilter("${filterId}"))
                        .addAttribute("filterId", "$.path_params.filterId[0]", "$.response_entity.id")
                        .addAttribute("filterType", "$.request_entity.type")
                        .addAttribute("filterName", "$.request_entity.name")
                        .addAction("create", "blacklist filter ${if filterName}\"${filterName}\"${else}${filterId}${end} of type \"${filterType}\" created")
                        .addAction("delete", "blacklist filter ${filterId} deleted")
                        .addAction("update", "blacklist filter ${if filterName}\"${filterName}\"${else}${filterId}${end} of type \"${filterType}\" updated")
                        .build())
                .put("cluster_configuration", FormatDescriptor.buildObject(
                        URN.clusterConfiguration("${configClass}"))
                        .addAttribute("configClass", "$.path_params.configClass[0]")
                        .addAction("create", "cluster configuration \"${configClass}\" created")
                        .addAction("delete", "cluster configuration \"${configClass}\" deleted")
                        .addAction("update", "cluster configuration \"${configClass}\" updated")
                        .build())
                .put("content_pack", FormatDescriptor.buildObject(
                        URN.contentPack("${contentPackId}"))
                        .addAttribute("contentPackName", "$.request_entity.name", "$.response_entity.name")
                        .addAttribute("contentPackId", "$.path_params.bundleId[0]")
                        .addAction("apply", "content pack ${contentPackId} applied")
                        .addAction("create", "content pack \"${contentPackName}\" created")
                        .addAction("delete", "content pack ${contentPackId} deleted")
                        .addAction("export", "content pack \"${contentPackName}\" exported")
                        .addAction("update", "content pack \"${contentPackName}\" updated")
                        .build())
                .put("dashboard", FormatDescriptor.buildObject(
                        URN.dashboard("${dashboardId}"))
                        .addAttribute("dashboardTitle", "$.request_entity.title")
                        .addAttribute("dashboardId", "$.path_params.dashboardId[0]", "$.response_entity.dashboard_id")
                        .addAction("create", "dashboard \"${dashboardTitle}\" created")
                        .addAction("delete", "dashboard ${dashboardId} deleted")
                        .addAction("update", "dashboard \"${dashboardTitle}\" updated")
                        .build())
                .put("dashboard_widget", FormatDescriptor.buildObject(
                        URN.dashboardWidget("${dashboardId}", "${widgetId}"))
                        .addAttribute("dashboardId", "$.path_params.dashboardId[0]")
                        .addAttribute("widgetId", "$.response_entity.widget_id", "$.path_params.widgetId[0]")
                        .addAttribute("widgetType", "$.request_entity.type")
                        .addAttribute("widgetDescription", "$.request_entity.description")
                        .addAction("create", "widget \"${widgetDescription}\" created on dashboard ${dashboardId}")
                        .addAction("delete", "widget ${widgetId} deleted from dashboard ${dashboardId}")
                        .addAction("update", "widget \"${widgetDescription}\" updated on dashboard ${dashboardId}")
                        .build())
                .put("dashboard_widget_positions", FormatDescriptor.buildObject(
                        URN.dashboardWidgetPositions("${dashboardId}"))
                        .addAttribute("dashboardId", "$.path_params.dashboardId[0]")
                        .addAction("update", "widget positions on dashboard ${dashboardId} updated")
                        .build())
                .put("es_index", FormatDescriptor.buildObject(
                        URN.esIndex("${indexName}"))
                        .addAttribute("indexName", "$.path_params.index[0]", "$.indexName")
                        .addAction("close", "Elasticsearch index \"${indexName}\" closed")
                        .addAction("create", "Elasticsearch index \"${indexName}\" created")
                        .addAction("delete", "Elasticsearch index \"${indexName}\" deleted")
                        .addAction("open", "Elasticsearch index \"${indexName}\" opened")
                        .build())
                .put("es_index_range", FormatDescriptor.buildObject(
                        URN.esIndexRange("${indexName}"))
                        .addAttribute("indexName", "$.index_name")
                        .addAction("create", "Elasticsearch index range for index \"${indexName}\" created")
                        .addAction("delete", "Elasticsearch index range for index \"${indexName}\" deleted")
                        .build())
                .put("es_index_range_update_job", FormatDescriptor.buildObject(
                        URN.esIndexRangeUpdateJob())
                        .addAction("start", "Elasticsearch index range job triggered")
                        .build())
                .put("es_index_retention", FormatDescriptor.buildObject(
                        URN.esIndexRetention())
                        .addAttribute("retentionStrategy", "$.retention_strategy")
                        .addAttribute("indexName", "$.index_name")
                        .addAction("close", "Elasticsearch index \"${indexName}\" closed by retention strategy \"${retentionStrategy}\"")
                        .addAction("delete", "Elasticsearch index \"${indexName}\" deleted by retention strategy \"${retentionStrategy}\"")
                        .build())
                .put("es_index_retention_strategy", FormatDescriptor.buildObject(
                        URN.esIndexRetentionStrategy("${retentionStrategy}"))
                        .addAttribute("retentionStrategy", "$.request_entity.strategy")
                        .addAction("update", "Elasticsearch index retention strategy \"${retentionStrategy}\" updated")
                        .build())
                .put("es_index_rotation", FormatDescriptor.buildObject(
                        URN.esIndexRotation())
                        .addAttribute("rotationStrategy", "$.rotation_strategy")
                        .addAttribute("indexName", "$.index_name")
                        .addAction("complete", "Elasticsearch index rotation strategy \"${rotationStrategy}\" for index \"${indexName}\" completed")
                        .build())
                .put("es_index_template", FormatDescriptor.buildObject(
                        URN.esIndexTemplate())
                        .addAction("update", "Updating Elasticsearch templates")
                        .build())
                .put("es_index_rotation_strategy", FormatDescriptor.buildObject(
                        URN.esIndexRotationStrategy("${rotationStrategy}"))
                        .addAttribute("rotationStrategy", "$.request_entity.strategy")
                        .addAction("update", "Elasticsearch index rotation strategy \"${rotationStrategy}\" updated")
                        .build())
                .put("es_write_index", FormatDescriptor.buildObject(
                        URN.esWriteIndex("${indexName}"))
                        .addAttribute("indexName", "$.indexName")
                        .addAction("update", "Elasticsearch write index changed to \"${indexName}\"")
                        .build())
                .put("es_write_index_update_job", FormatDescriptor.buildObject(
                        URN.esWriteIndexUpdateJob())
                        .addAction("start", "Elasticsearch write index update triggered")
                        .build())
                .put("extractor", FormatDescriptor.buildObject(
                        URN.messageInputExtractor("${inputId}", "${extractorId}"))
                        .addAttribute("inputId", "$.path_params.inputId[0]")
                        .addAttribute("extractorId", "$.response_entity.extractor_id", "$.path_params.extractorId[0]")
                        .addAttribute("extractorTitle", "$.request_entity.title")
                        .addAttribute("extractorType", "$.request_entity.extractor_type")
                        .addAction("create", "extractor \"${extractorTitle}\" created on input ${inputId}")
                        .addAction("delete", "extractor ${extractorId} deleted from input ${inputId}")
                        .addAction("update", "extractor \"${extractorTitle}\" updated on input ${inputId}")
                        .build())
                .put("extractor_order", FormatDescriptor.buildObject(
                        URN.messageInputExtractorOrder("${inputId}"))
                        .addAttribute("inputId", "$.path_params.inputId[0]")
                        .addAction("update", "extractor order for input ${inputId} updated")
                        .build())
                .put("getting_started_guide_opt_out", FormatDescriptor.buildObject(
                        URN.gettingStartedGuideOptOut())
                        .addAction("create", "getting started guide opt-out created")
                        .build())
                .put("grok_pattern", FormatDescriptor.buildObject(
                        URN.grokPattern("${grokPatternId}"))
                        .addAttribute("grokPatternId", "$.response_entity.id", "$.path_params.patternId[0]")
                        .addAttribute("grokPatternName", "$.response_entity.name")
                        .addAction("create", "grok pattern \"${grokPatternName}\" created")
                        .addAction("delete", "grok pattern ${grokPatternId} deleted")
                        .addAction("update", "grok pattern \"${grokPatternName}\" updated")
                        .build())
                .put("grok_pattern_import", FormatDescriptor.buildObject(
                        URN.grokPatternImport())
                        .addAction("create", "imported list of grok patterns")
                        .build())
                .put("index_set", FormatDescriptor.buildObject(
                        URN.indexSet("${indexSetId}"))
                        .addAttribute("indexSetId", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("indexSetTitle", "$.response_entity.title")
                        .addAction("create", "index set \"${indexSetTitle}\" (${indexSetId}) created")
                        .addAction("delete", "index set ${indexSetId} deleted")
                        .addAction("update", "index set \"${indexSetTitle}\" (${indexSetId}) updated")
                        .build())
                .put("ldap_configuration", FormatDescriptor.buildObject(
                        URN.ldapConfiguration())
                        .addAttribute("ldapEnabled", "$.request_entity.enabled")
                        .addAction("delete", "LDAP configuration deleted")
                        .addAction("update", "LDAP configuration updated (${if ldapEnabled}enabled${else}disabled${end})")
                        .build())
                .put("ldap_group_mapping", FormatDescriptor.buildObject(
                        URN.ldapGroupMapping())
                        .addAction("update", "LDAP group mapping updated")
                        .build())
                .put("load_balancer_status", FormatDescriptor.buildObject(
                        URN.loadBalancerStatus())
                        .addAttribute("lbStatus", "$.path_params.status[0]")
                        .addAction("update", "set load balancer status to \"${lbStatus}\" on node ${nodeId}")
                        .build())
                .put("log_level", FormatDescriptor.buildObject(
                        URN.logLevel())
                        .addAttribute("loggerSubsystem", "$.path_params.subsystem[0]")
                        .addAttribute("loggerName", "$.path_params.loggerName[0]")
                        .addAttribute("logLevel", "$.path_params.level[0]")
                        .addAction("update", "log level updated to \"${logLevel}\" for ${if loggerSubsystem}"
                                + "subsystem \"${loggerSubsystem}\"${else}logger \"${loggerName}\"${end}")
                        .build())
                .put("lut_table", FormatDescriptor.buildObject(
                        URN.lookupTable())
                        .addAttribute("tableId", "$.request_entity.id", "$.response_entity.id", "$.path_params.idOrName[0]")
                        .addAttribute("tableTitle", "$.request_entity.title", "$.response_entity.title")
                        .addAttribute("tableName", "$.request_entity.name", "$.response_entity.name")
                        .addAction("create", "lookup table \"${tableTitle}\" (\"${tableName}\") created")
                        .addAction("update", "lookup table \"${tableTitle}\" (\"${tableName}\") updated")
                        .addAction("delete", "lookup table \"${tableTitle}\" (\"${tableName}\") deleted")
                        .build())
                .put("lut_cache", FormatDescriptor.buildObject(
                        URN.lookupTableCache())
                        .addAttribute("cacheId", "$.request_entity.id", "$.response_entity.id", "$.path_params.idOrName[0]")
                        .addAttribute("cacheTitle", "$.request_entity.title", "$.response_entity.title")
                        .addAttribute("cacheName", "$.request_entity.name", "$.response_entity.name")
                        .addAction("create", "lookup table cache \"${cacheTitle}\" (\"${cacheName}\") created")
                        .addAction("update", "lookup table cache \"${cacheTitle}\" (\"${cacheName}\") updated")
                        .addAction("delete", "lookup table cache \"${cacheTitle}\" (\"${cacheName}\") deleted")
                        .build())
                .put("lut_adapter", FormatDescriptor.buildObject(
                        URN.lookupTableAdapter())
                        .addAttribute("adapterId", "$.request_entity.id", "$.response_entity.id", "$.path_params.idOrName[0]")
                        .addAttribute("adapterTitle", "$.request_entity.title", "$.response_entity.title")
                        .addAttribute("adapterName", "$.request_entity.name", "$.response_entity.name")
                        .addAction("create", "lookup table data adapter \"${adapterTitle}\" (\"${adapterName}\") created")
                        .addAction("update", "lookup table data adapter \"${adapterTitle}\" (\"${adapterName}\") updated")
                        .addAction("delete", "lookup table data adapter \"${adapterTitle}\" (\"${adapterName}\") deleted")
                        .build())
                .put("message_decorator", FormatDescriptor.buildObject(
                        URN.messageDecorator("${decoratorId}"))
                        .addAttribute("decoratorId", "$.request_entity.id", "$.path_params.decoratorId[0]")
                        .addAttribute("decoratorType", "$.request_entity.type")
                        .addAttribute("decoratorStream", "$.request_entity.stream")
                        .addAction("create", "message decorator \"${decoratorType}\" created"
                                + "${if decoratorStream} on stream \"${decoratorStream}\"${end}")
                        .addAction("delete", "message decorator ${decoratorId} deleted")
                        .addAction("update", "message decorator \"${decoratorType}\" updated"
                                + "${if decoratorStream} on stream \"${decoratorStream}\"${end}")
                        .build())
                .put("message_input", FormatDescriptor.buildObject(
                        URN.messageInput("${inputId}"))
                        .addAttribute("inputId", "$.path_params.inputId[0]")
                        .addAttribute("inputGlobal", "$.request_entity.global")
                        .addAttribute("inputTitle", "$.request_entity.title")
                        .addAttributeTemplate("inputType", URN.messageInputType("${value}"), "$.request_entity.type")
                        .addAttributeTemplate("inputNode", URN.node("${value}"), "$.request_entity.node")
                        .addAction("create", "${if inputGlobal}global input${else}input${end} \"${inputTitle}\" created"
                                + "${if !inputGlobal} on node ${nodeId}${end}")
                        .addAction("delete", "${if inputGlobal}global input${else}input${end} ${inputId} deleted"
                                + "${if !inputGlobal} on node ${nodeId}${end}")
                        .addAction("start", "${if inputGlobal}global input${else}input${end} "
                                + "${if inputTitle}\"${inputTitle}\"${else}${inputId}${end} started${if !inputGlobal} on node ${nodeId}${end}")
                        .addAction("stop", "${if inputGlobal}global input${else}input${end} "
                                + "${if inputTitle}\"${inputTitle}\"${else}${inputId}${end} stopped${if !inputGlobal} on node ${nodeId}${end}")
                        .addAction("update", "${if inputGlobal}global input${else}input${end} \"${inputTitle}\" updated"
                                + "${if !inputGlobal} on node ${nodeId}${end}")
                        .build())
                .put("message_output", FormatDescriptor.buildObject(
                        URN.messageOutput("${outputId}"))
                        .addAttribute("outputId", "$.path_params.outputId[0]")
                        .addAttribute("outputTitle", "$.request_entity.title", "$.response_entity.title")
                        .addAttribute("outputType", "$.request_entity.type", "$.response_entity.type")
                        .addAction("create", "message output \"${outputTitle}\" created")
                        .addAction("delete", "message output ${outputId} deleted")
                        .addAction("start", "message output \"${outputTitle}\" started")
                        .addAction("stop", "message output \"${outputTitle}\" stopped")
                        .addAction("update", "message output \"${outputTitle}\" updated")
                        .build())
                .put("message_processing", FormatDescriptor.buildObject(
                        URN.messageProcessing())
                        .addAction("lock", "message processing locked on node ${nodeId}")
                        .addAction("start", "message processing started on node ${nodeId}")
                        .addAction("stop", "message processing stopped on node ${nodeId}")
                        .addAction("unlock", "message processing unlocked on node ${nodeId}")
                        .build())
                .put("message_processor_configuration", FormatDescriptor.buildObject(
                        URN.messageProcessorConfiguration())
                        .addAction("update", "message processor configuration updated")
                        .build())
                .put("node_shutdown", FormatDescriptor.buildObject(
                        URN.nodeShutdown())
                        .addAction("complete", "node shutdown on ${nodeId} complete")
                        .addAction("initiate", "node shutdown on ${nodeId} initiated")
                        .build())
                .put("node_startup", FormatDescriptor.buildObject(
                        URN.nodeStartup())
                        .addAttribute("nodeVersion", "$.version")
                        .addAttribute("nodeJava", "$.java")
                        .addAction("complete", "node startup on ${nodeId} complete - Graylog v${nodeVersion}")
                        .addAction("initiate", "node startup on ${nodeId} initiated - Graylog v${nodeVersion}")
                        .build())
                .put("role", FormatDescriptor.buildObject(
                        URN.role("${roleName}"))
                        .addAttribute("roleName", "$.response_entity.name", "$.path_params.rolename[0]")
                        .addAction("create", "role \"${roleName}\" created")
                        .addAction("delete", "role \"${roleName}\" deleted")
                        .addAction("update", "role \"${roleName}\" updated")
                        .build())
                .put("role_membership", FormatDescriptor.buildObject(
                        URN.roleMembership("${roleName}"))
                        .addAttribute("roleName", "$.path_params.rolename[0]")
                        .addAttribute("userName", "$.path_params.username[0]")
                        .addAction("delete", "removed user \"${userName}\" from role \"${roleName}\"")
                        .addAction("update", "added user \"${userName}\" to role \"${roleName}\"")
                        .build())
                .put("saved_search", FormatDescriptor.buildObject(
                        URN.savedSearch("${savedSearchId}"))
                        .addAttribute("savedSearchId", "$.response_entity.search_id", "$.path_params.searchId[0]")
                        .addAttribute("savedSearchTitle", "$.request_entity.title")
                        .addAction("create", "saved search \"${savedSearchTitle}\" created")
                        .addAction("delete", "saved search ${savedSearchId} deleted")
                        .addAction("update", "saved search \"${savedSearchTitle}\" updated")
                        .build())
                .put("session", FormatDescriptor.buildObject(
                        URN.session("${sessionId}"))
                        .addAttribute("sessionId", "$.session_id", "$.path_params.sessionId[0]")
                        .addAttribute("remoteAddress", "$.remote_address")
                        .addAction("create", "session${if sessionId} ${sessionId}${end} created"
                                + " ${if remoteAddress}(from ${remoteAddress})${end}")
                        .addAction("delete", "session ${sessionId} deleted")
                        .build())
                .put("static_field", FormatDescriptor.buildObject(
                        URN.messageInputStaticField("${messageInputId}", "${staticFieldKey}"))
                        .addAttribute("messageInputId", "$.path_params.inputId[0]")
                        .addAttribute("staticFieldKey", "$.request_entity.key", "$.path_params.key[0]")
                        .addAction("create", "static field \"${staticFieldKey}\" created on input ${messageInputId}")
                        .addAction("delete", "static field \"${staticFieldKey}\" deleted from input ${messageInputId}")
                        .build())
                .put("stream", FormatDescriptor.buildObject(
                        URN.stream("${streamId}"))
                        .addAttribute("streamId", "$.response_entity.stream_id", "$.path_params.streamId[0]")
                        .addAttribute("streamTitle", "$.request_entity.title")
                        .addAttributeTemplate("stream", URN.stream("${value}"), "$.response_entity.stream_id", "$.path_params.streamId[0]")
                        .addAction("create", "stream \"${streamTitle}\" created")
                        .addAction("delete", "stream ${streamId} deleted")
                        .addAction("start", "stream ${streamId} started")
                        .addAction("stop", "stream ${streamId} stopped")
                        .addAction("update", "stream \"${streamTitle}\" updated")
                        .build())
                .put("stream_output_assignment", FormatDescriptor.buildObject(
                        URN.streamOutputAssignment("${streamId}"))
                        .addAttribute("streamId", "$.path_params.streamid[0]")
                        .addAttribute("outputId", "$.path_params.outputId[0]")
                        .addAttribute("outputCount", "$.request_entity.outputs.length()")
                        .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamid[0]")
                        .addAction("create", "${outputCount} message output(s) added to stream ${streamId}")
                        .addAction("delete", "message output ${outputId} deleted from stream ${streamId}")
                        .build())
                .put("stream_rule", FormatDescriptor.buildObject(
                        URN.streamRule("${streamId}", "${streamRuleId}"))
                        .addAttribute("streamId", "$.path_params.streamid[0]")
                        .addAttribute("streamRuleId", "$.response_entity.streamrule_id", "$.path_params.streamRuleId[0]")
                        .addAttribute("streamRuleType", "$.request_entity.type")
                        .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamid[0]")
                        .addAction("create", "stream rule \"${streamRuleId}\" created on stream ${streamId}")
                        .addAction("delete", "stream rule ${streamRuleId} deleted from stream ${streamId}")
                        .addAction("update", "stream rule \"${streamRuleId}\" updated on stream ${streamId}")
                        .build())
                .put("system_job", FormatDescriptor.buildObject(
                        URN.systemJob("${systemJobId}"))
                        .addAttribute("systemJobId", "$.path_params.jobId[0]", "$.response_entity.system_job_id")
                        .addAttribute("systemJobName", "$.request_entity.job_name")
                        .addAction("start", "system job \"${systemJobName}\" started (ID ${systemJobId})")
                        .addAction("stop", "system job \"${systemJobId}\" stopped")
                        .build())
                .put("system_notification", FormatDescriptor.buildObject(
                        URN.systemNotification("${notificationType}"))
                        .addAttribute("notificationType", "$.path_params.notificationType[0]", "$.notification_type", "$.type")
                        .addAction("create", "system notification of type \"${notificationType}\" created")
                        .addAction("delete", "system notification of type \"${notificationType}\" deleted")
                        .build())
                .put("user", FormatDescriptor.buildObject(
                        URN.user("${userId}"))
                        .addAttribute("userId", "$.request_entity.username", "$.path_params.username[0]")
                        .addAttribute("userName", "$.request_entity.full_name")
                        .addAction("create", "user \"${userId}\" created")
                        .addAction("delete", "user \"${userId}\" deleted")
                        .addAction("update", "user \"${userId}\" updated")
                        .build())
                .put("user_access_token", FormatDescriptor.buildObject(
                        URN.userAccessToken("${userId}", "${tokenName}"))
                        .addAttribute("userId", "$.path_params.username[0]")
                        .addAttribute("tokenName", "$.path_params.name[0]")
                        .addAction("create", "access token \"${tokenName}\" created for user \"${userId}\"")
                        .addAction("delete", "access token deleted from user \"${userId}\"")
                        .build())
                .put("user_password", FormatDescriptor.buildObject(
                        URN.userPassword("${userId}"))
                        .addAttribute("userId", "$.path_params.username[0]")
                        .addAction("update", "password updated for user \"${userId}\"")
                        .build())
                .put("user_permissions", FormatDescriptor.buildObject(
                        URN.userPermissions("${userId}"))
                        .addAttribute("userId", "$.path_params.username[0]")
                        .addAction("delete", "permissions deleted for user \"${userId}\"")
                        .addAction("update", "permissions updated for user \"${userId}\"")
                        .build())
                .put("user_preferences", FormatDescriptor.buildObject(
                        URN.userPreferences("${userId}"))
                        .addAttribute("userId", "$.path_params.username[0]")
                        .addAction("update", "preferences updated for user \"${userId}\"")
                        .build());

        // Guava's builder throws IllegalArgumentException on a duplicate key. A repeated entry
        // would fail class initialisation and leave the formatter unusable, so object names must
        // stay unique.
        DESCRIPTORS = builder.build();
    }

    static {
        // Plugin descriptors, keyed "namespace:object" to match the composite lookup in format.
        // The same rules apply as for server descriptors: multiple paths resolve to the last
        // non-null value, templated attributes use ${value}, and ${if}/${else} provide fallbacks.
        // For example, license:license reads licenseId from the response entity, the path
        // parameter or the top-level context. If several of these are present, "$.licenseId" wins.
        final ImmutableMap.Builder<String, FormatDescriptor> builder = ImmutableMap.<String, FormatDescriptor>builder()
                .put("usage_statistics:opt_out", FormatDescriptor.buildObject(
                        URN.pluginURN("usage_statistics", "opt_out"))
                        .addAttribute("optOut", "$.request_entity.opt_out")
                        .addAction("update", "usage statistics opt out updated to \"${optOut}\"")
                        .build())
                .put("license:license", FormatDescriptor.buildObject(
                        URN.pluginURN("license", "license", "${licenseId}"))
                        .addAttribute("licenseId", "$.response_entity.id", "$.path_params.licenseId[0]", "$.licenseId")
                        .addAction("create", "license ${licenseId} created")
                        .addAction("delete", "license ${licenseId} deleted")
                        .addAction("delete_request", "request to delete license ${licenseId}")
                        .build())
                .put("sso_auth:config", FormatDescriptor.buildObject(
                        URN.pluginURN("sso_auth", "config"))
                        .addAction("update", "sso authentication configuration updated")
                        .build())
                .put("pipeline_processor:pipeline_connection", FormatDescriptor.buildObject(
                        URN.pluginURN("pipeline_processor", "pipeline_connection", "${streamId}", "${pipelineIds}"))
                        .addAttribute("streamId", "$.request_entity.stream_id", "$.response_entity.stream_id")
                        .addAttribute("pipelineIds", "$.request_entity.pipeline_ids", "$.response_entity.pipeline_ids")
                        .addAction("update", "pipelines connected to stream ${streamId} updated: "
                                + "${if pipelineIds}${pipelineIds}${else}<none>${end}")
                        .build())
                .put("pipeline_processor:pipeline", FormatDescriptor.buildObject(
                        URN.pluginURN("pipeline_processor", "pipeline", "${pipelineId}"))
                        .addAttribute("pipelineId", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("pipelineTitle", "$.request_entity.title", "$.response_entity.title")
                        .addAction("create", "pipeline \"${pipelineTitle}\" created")
                        .addAction("delete", "pipeline ${pipelineId} deleted")
                        .addAction("update", "pipeline \"${pipelineTitle}\" updated")
                        .build())
                .put("pipeline_processor:rule", FormatDescriptor.buildObject(
                        URN.pluginURN("pipeline_processor", "rule", "${ruleId}"))
                        .addAttribute("ruleId", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("ruleTitle", "$.request_entity.title", "$.response_entity.title")
                        .addAction("create", "pipeline rule \"${ruleTitle}\" created")
                        .addAction("delete", "pipeline rule ${ruleId} deleted")
                        .addAction("update", "pipeline rule \"${ruleTitle}\" updated")
                        .build())
                .put("collector:configuration", FormatDescriptor.buildObject(
                        URN.pluginURN("collector", "configuration", "${configurationId}"))
                        .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("configurationName", "$.request_entity.name", "$.response_entity.name", "$.path_params.name[0]")
                        .addAction("create", "collector configuration \"${configurationName}\" created")
                        .addAction("delete", "collector configuration ${configurationId} deleted")
                        .addAction("update", "collector configuration \"${configurationName}\" updated")
                        .addAction("clone", "collector configuration \"${configurationName}\" cloned from ${configurationId}")
                        .build())
                .put("collector:tags", FormatDescriptor.buildObject(
                        URN.pluginURN("collector", "tags", "${configurationId}"))
                        .addAttribute("configurationId", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("tags", "$.request_entity", "$.response_entity.tags")
                        .addAction("update", "tags for collector configuration ${configurationId} updated: "
                                + "${if tags}${tags}${else}<none>${end}")
                        .build())
                .put("collector:input", FormatDescriptor.buildObject(
                        URN.pluginURN("collector", "input", "${configurationId}", "${inputId}"))
                        .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("inputId", "$.request_entity.input_id", "$.path_params.inputId[0]")
                        .addAttribute("inputName", "$.request_entity.name", "$.path_params.name[0]")
                        .addAction("create", "input \"${inputName}\" created in collector configuration ${configurationId}")
                        .addAction("delete", "input ${inputId} deleted in collector configuration ${configurationId}")
                        .addAction("update", "input \"${inputName}\" updated in collector configuration ${configurationId}")
                        .addAction("clone", "input \"${inputName}\" cloned from input ${inputId} "
                                + "in collector configuration ${configurationId}")
                        .build())
                .put("collector:output", FormatDescriptor.buildObject(
                        URN.pluginURN("collector", "output", "${configurationId}", "${outputId}"))
                        .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("outputId", "$.request_entity.output_id", "$.path_params.outputId[0]")
                        .addAttribute("outputName", "$.request_entity.name", "$.path_params.name[0]")
                        .addAction("create", "output \"${outputName}\" created in collector configuration ${configurationId}")
                        .addAction("delete", "output ${outputId} deleted in collector configuration ${configurationId}")
                        .addAction("update", "output \"${outputName}\" updated in collector configuration ${configurationId}")
                        .addAction("clone", "output \"${outputName}\" cloned from output ${outputId} "
                                + "in collector configuration ${configurationId}")
                        .build())
                .put("collector:snippet", FormatDescriptor.buildObject(
                        URN.pluginURN("collector", "snippet", "${configurationId}", "${snippetId}"))
                        .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                        .addAttribute("snippetId", "$.request_entity.snippet_id", "$.path_params.snippetId[0]")
                        .addAttribute("snippetName", "$.request_entity.name", "$.path_params.name[0]")
                        .addAction("create", "snippet \"${snippetName}\" created in collector configuration ${configurationId}")
                        .addAction("delete", "snippet ${snippetId} deleted in collector configuration ${configurationId}")
                        .addAction("update", "snippet \"${snippetName}\" updated in collector configuration ${configurationId}")
                        .addAction("clone", "snippet \"${snippetName}\" cloned from snippet ${snippetId} "
                                + "in collector configuration ${configurationId}")
                        .build())
                .put("archive:archive", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "archive"))
                        .addAttribute("archiveId", "$.path_params.archiveId[0]", "$.archiveId")
                        .addAttribute("indexName", "$.indexName")
                        .addAttribute("indexAction", "$.indexAction")
                        .addAttribute("outputPath", "$.outputPath")
                        .addAction("create", "archive ${archiveId} for index \"${indexName}\" created in \"${outputPath}\"")
                        .addAction("delete", "archive ${archiveId} deleted")
                        .addAction("restore", "archive ${archiveId} restored into index \"${indexName}\"")
                        .build())
                .put("archive:archive_backend", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "archive_backend"))
                        .addAttribute("backendId", "$.path_params.id[0]", "$.response_entity.id")
                        .addAttribute("backendTitle", "$.response_entity.title")
                        .addAttribute("backendType", "$.response_entity.settings.type")
                        .addAction("create", "archive backend \"${backendTitle}\" created")
                        .addAction("delete", "archive backend \"${backendTitle}\" deleted")
                        .addAction("update", "archive backend \"${backendTitle}\" updated")
                        .build())
                .put("archive:archive_config", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "archive_config"))
                        .addAction("update", "archive configuration updated")
                        .build())
                .put("archive:archive_create_job", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "archive_create_job"))
                        .addAttribute("archiveId", "$.archiveId")
                        .addAttribute("indexName", "$.path_params.indexName[0]", "$.indexName")
                        .addAttribute("indexAction", "$.path_params.index_action[0]", "$.indexAction")
                        .addAttribute("outputPath", "$.outputPath")
                        .addAction("start", "archive create job for index \"${indexName}\" started")
                        .addAction("stop", "archive create job for index \"${indexName}\" stopped")
                        .build())
                .put("archive:archive_restore_job", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "archive_restore_job"))
                        .addAttribute("archiveId", "$.path_params.archiveId[0]", "$.archiveId")
                        .addAttribute("indexName", "$.response_entity.metadata.index_name", "$.indexName")
                        .addAction("start", "archive restore job for archive ${archiveId} started")
                        .addAction("stop", "archive restore job for archive ${archiveId} stopped")
                        .build())
                .put("archive:es_index", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "es_index"))
                        .addAttribute("archiveId", "$.archiveId")
                        .addAttribute("indexName", "$.indexName")
                        .addAction("close", "index \"${indexName}\" closed after archive ${archiveId} run")
                        .addAction("create", "index \"${indexName}\" created after restoring archive ${archiveId}")
                        .addAction("delete", "index \"${indexName}\" deleted after archive ${archiveId} run")
                        .build())
                .put("archive:archive_catalog", FormatDescriptor.buildObject(
                        URN.pluginURN("archive", "archive_catalog"))
                        .addAction("rebuild", "archive catalog rebuild from archive path")
                        .build())
                .put("auditlog:auditlog_entries", FormatDescriptor.buildObject(
                        URN.pluginURN("auditlog", "auditlog_entries"))
                        .addAttribute("eventCount", "$.eventCount")
                        .addAttribute("exportFormat", "$.exportFormat")
                        .addAction("export", "exported ${eventCount} audit log entries as ${exportFormat}")
                        .build());

        // As with the server table, a duplicate key here throws at build time and fails class
        // initialisation.
        PLUGIN_DESCRIPTORS = builder.build();
    }

    /**
     * Each call does one map lookup and, on a hit, builds one event object. The static tables are
     * immutable, so concurrent calls share them with no locking here. The namespace test is exact
     * and case-sensitive: namespace "Server" with object "stream" misses DESCRIPTORS, is looked up
     * as "Server:stream" in PLUGIN_DESCRIPTORS, finds nothing and yields the unknown-event form.
     * type is dereferenced in this lookup before the constructor's null check, so a null type
     * throws a NullPointerException here without that check's message. The context is passed
     * through unread.
     */
    @Override
    public FormattedAuditEvent format(AuditActor actor, AuditEventType type, Map<String, Object> context) {
        // Only the "server" namespace is looked up by object name alone. Every other namespace
        // uses "namespace:object"; for example, namespace "archive" with object "archive_backend"
        // uses the key "archive:archive_backend". The action plays no part in choosing the
        // descriptor.
        final FormatDescriptor descriptor = "server".equals(type.namespace())
                ? DESCRIPTORS.get(type.object())
                : PLUGIN_DESCRIPTORS.get(type.namespace() + ":" + type.object());
        // No descriptor means the event type has no mapping in either table. The event is returned
        // in the unknown-event form instead of raising an error.
        if (descriptor == null) {
            // Let the unknown formatter handle unmapped events
            return new UnknownAuditEventFormatter.UnknownFormattedAuditEvent(actor, type);
        }
        // Attributes are extracted once, here in the constructor, and not again on each accessor
        // call.
        return new FormattedServerEvent(actor, type, descriptor, context);
    }

    /**
     * An audit event paired with the descriptor chosen for its type. It resolves its attribute
     * values from the context once and renders the object URN from them on demand.
     */
    private static class FormattedServerEvent implements FormattedAuditEvent {
        /**
         * Kept only to answer actorUrn(); nothing else in the event inspects the actor.
         */
        private final AuditActor actor;
        /**
         * Supplies namespace() and action(), selects the action's message template, and identifies
         * the event in both log calls.
         */
        private final AuditEventType type;
        /**
         * Comes from the static tables, so the same instance is shared by every event of the same
         * type. This class only reads it: the object template in objectUrn(), the per-action
         * templates in messageTemplate(), and the attribute paths and templates during
         * construction.
         */
        private final FormatDescriptor descriptor;
        /**
         * Starts empty rather than null, so attributes() and objectUrn() stay usable when
         * attribute building fails in the constructor.
         */
        private Map<String, Object> attributes = Collections.emptyMap();

        /**
         * The context is read only during construction and is not kept as a field. The event
         * therefore holds what the attribute map captured at this moment, and later changes to the
         * caller's map do not alter which attributes are present. The context is not null-checked
         * here. Whatever happens when buildAttributes receives it is handled by the catch below,
         * as long as it surfaces as an Exception.
         */
        FormattedServerEvent(AuditActor actor, AuditEventType type, FormatDescriptor descriptor, Map<String, Object> context) {
            // These checks fail fast with a NullPointerException naming the argument, before any
            // attribute extraction runs.
            this.actor = Objects.requireNonNull(actor, "actor must not be null");
            // The checks run in declaration order, so when both actor and type are null, the
            // reported message names actor.
            this.type = Objects.requireNonNull(type, "type must not be null");
            // This check runs before the try block below. A missing descriptor therefore escapes
            // the constructor as an exception, instead of being logged and swallowed like an
            // attribute failure. Inside the try, the first call to attributeJsonPaths() on a null
            // descriptor would otherwise just be caught and logged.
            this.descriptor = Objects.requireNonNull(descriptor, "descriptor must not be null");

            // Any failure while building attributes is logged and swallowed. The event is still
            // produced, keeping the empty attribute map it was initialised with.
            try {
                // The field is assigned only after buildAttributes returns the finished map. An
                // exception partway through therefore leaves the initial empty map rather than a
                // partly filled one. The same descriptor drives both this extraction and
                // objectUrn(), which is why the URN placeholders and the keys built here share
                // names.
                attributes = buildAttributes(context, descriptor, type);
            } catch (Exception e) {
                // The exception is the trailing argument with no {} of its own, so SLF4J logs it
                // as the throwable, stack trace included, alongside the event type. Catching
                // Exception covers runtime failures from parsing the context or rendering a
                // template. Errors are not Exceptions, so they still propagate out of the
                // constructor.
                LOG.error("Unable to build attributes for audit event <{}>", type, e);
            }
        }

        /**
         * Resolves every attribute the descriptor declares against the event context. It returns
         * an immutable map holding only the attributes that produced a value. An attribute with a
         * template is stored as the rendered String, not as the raw value.
         */
        private static Map<String, Object> buildAttributes(Map<String, Object> context, FormatDescriptor descriptor, AuditEventType type) {
            // The context map is parsed once per event and reused for every attribute and path.
            // Nested maps and lists in the context are addressed directly by the JSON paths.
            final DocumentContext ctx = JsonPath.parse(context);
            // Guava's ImmutableMap keeps insertion order, so attributes() iterates in the order
            // the descriptor's attribute mapping yields its keys, minus those that produced no
            // value.
            final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
            // Each attribute is handled with all of its paths grouped together. The paths are
            // tried in the order the collection yields them, and that order decides which value
            // wins.
            for (Map.Entry<String, Collection<String>> entry : descriptor.attributeJsonPaths().asMap().entrySet()) {
                // The attribute name becomes the key in attributes() and is the name the ${...}
                // placeholders in the object and action templates use. It must match their
                // spelling exactly. For example, "alarmCallbackId" here must equal the placeholder
                // in URN.alarmCallback("${alarmCallbackId}"), or the URN renders without it.
                final String attribute = entry.getKey();
                // Worked example for dashboard's dashboardId, whose paths are
                // "$.path_params.dashboardId[0]" then "$.response_entity.dashboard_id". If the
                // first read throws and the second returns "d1", the stream yields null then "d1",
                // the filter keeps "d1", and reduce returns "d1". If both return values, "p1" and
                // "d1", reduce keeps "d1". If neither yields anything, reduce gives an empty
                // Optional and orElse gives null. Every path is read even after one succeeds,
                // because reduce consumes the whole stream.
                final Collection<String> jsonPaths = entry.getValue();

                // Use the last non-null value we can find from the list of input JSON paths.
                final Object value = jsonPaths.stream().map(jsonPath -> {
                    // Null or empty paths are skipped rather than handed to JsonPath.
                    if (!Strings.isNullOrEmpty(jsonPath)) {
                        // A read can yield any JSON type, depending on the path: a String, a
                        // number, a Boolean, a List or a Map. For example,
                        // "$.request_entity.outputs.length()" yields a count, and
                        // "$.request_entity" for collector:tags yields the whole request entity. A
                        // key that is present but holds JSON null reads as null and is dropped by
                        // the filter just like a missing key.
                        try {
                            // With JsonPath's default configuration, reading a path whose key is
                            // absent throws. The catch turns that into "no value" for this path
                            // only, and the remaining paths are still tried.
                            return ctx.read(jsonPath);
                        } catch (Exception e) {
                            // An unreadable path simply yields no value
                        }
                    }
                    // A null here is dropped by the filter below. A failed or empty path therefore
                    // never overrides a value found by an earlier path.
                    return null;
                }).filter(Objects::nonNull).reduce((previous, current) -> current).orElse(null);

                // Attributes without a value are left out of the map entirely. This check is also
                // required because the ImmutableMap builder rejects null values.
                if (value != null) {
                    // A templated attribute is rendered with the raw value bound to "value". For
                    // example, request_entity.type "x" on an alarm_callback event becomes the
                    // alarmCallbackType URN template with "x" in place of ${value}. The result is
                    // stored as a String even when the raw value was a number or a list.
                    if (descriptor.attributeTemplates().containsKey(attribute)) {
                        // containsKey has already matched, so this returns the template registered
                        // for the attribute, such as the one built by URN.stream("${value}"). The
                        // "${value}" default would only render the raw value as text.
                        final String template = descriptor.attributeTemplates().getOrDefault(attribute, "${value}");
                        // Only "value" is bound, so a template can refer to nothing but the
                        // current attribute's own value. Other attributes, including those already
                        // put in the builder, are not visible to it. The engine is the same static
                        // instance that objectUrn() uses, so both renderings follow one
                        // configuration.
                        final String transformedValue = TEMPLATE_ENGINE.transform(template, Collections.singletonMap("value", value));
                        // Stored under the attribute's own name in place of the raw value.
                        // attributes() therefore exposes only the rendered String for stream,
                        // alarmCallbackType, inputNode and the other templated attributes. Several
                        // descriptors also declare a plain attribute from the same path, such as
                        // streamId beside stream for alarm_callback, which keeps the bare id
                        // available.
                        builder.put(attribute, transformedValue);
                    } else {
                        // The raw value keeps its JSON type, which matters for ${if ...} sections
                        // in the action templates. For example, inputGlobal read as Boolean false
                        // selects the ${else} branch, giving "input" rather than "global input". A
                        // List such as pipelineIds is stored as the List itself, not joined into
                        // text.
                        builder.put(attribute, value);
                    }
                } else {
                    // Descriptors list paths that only some actions or events supply, so a miss is
                    // expected and logged at debug level only. The attribute is simply absent from
                    // the result.
                    LOG.debug("Unable to get attribute <{}> value via JSONPaths <{}> from audit event type: {}",
                            attribute, Joiner.on(", ").join(jsonPaths), type);
                }
            }
            // Keys cannot repeat here because they come from the key view of the
            // attribute-to-paths mapping.
            return builder.build();
        }

        /**
         * Delegates to the actor on every call rather than capturing the URN at construction.
         */
        @Override
        public String actorUrn() {
            return actor.urn();
        }

        /**
         * Reports the namespace exactly as the event type holds it, the same value format compared
         * against "server" to choose the table.
         */
        @Override
        public String namespace() {
            return type.namespace();
        }

        /**
         * Example for dashboard_widget: with attributes dashboardId "d1" and widgetId "w1", the
         * template from URN.dashboardWidget("${dashboardId}", "${widgetId}") is rendered with
         * those two values substituted. None of the object templates here refer to a templated
         * attribute, so only plain extracted values flow into the URN.
         */
        @Override
        public String objectUrn() {
            // Rendered on every call from the descriptor's object template and the attribute map
            // built in the constructor. A placeholder whose attribute was not found has no value
            // to draw on.
            return TEMPLATE_ENGINE.transform(descriptor.object(), attributes);
        }

        /**
         * The same string is the key messageTemplate() looks up, for example "create" or
         * "delete_request", so an action must be spelled as in the descriptor to get a template.
         */
        @Override
        public String action() {
            return type.action();
        }

        /**
         * The descriptor only supplies the text; filling it in is left to the caller. Several
         * templates use ${nodeId}, such as load_balancer_status's "update", each
         * message_processing action and the message_input actions. No descriptor in either table
         * declares a nodeId attribute, so attributes() never holds that key.
         */
        @Override
        public String messageTemplate() {
            // Returns the action's template unrendered, with its ${...} placeholders intact. Those
            // placeholders name keys of attributes(). Only actions listed in the descriptor have a
            // template.
            return descriptor.actions().get(type.action());
        }

        /**
         * Returns the field itself, either Collections.emptyMap() or the ImmutableMap from
         * buildAttributes. Both reject modification, so callers cannot change what objectUrn()
         * renders from.
         */
        @Override
        public Map<String, Object> attributes() {
            return attributes;
        }
    }

}
