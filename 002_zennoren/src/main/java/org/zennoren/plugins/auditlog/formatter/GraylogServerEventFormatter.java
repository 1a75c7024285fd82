/*
 * Turns raw audit events into readable records by finding a format descriptor for the event's
 * object and pulling named attributes out of the event's JSON context. format picks that
 * descriptor from one of two static tables: core server objects keyed by object name, and plugin
 * objects keyed by namespace and object. It then wraps the descriptor in a FormattedServerEvent.
 * That event resolves its attributes once, in its constructor, first through the descriptor's
 * resolver functions and then through its JSONPath lists, and can pass each value through a
 * per-attribute template. The object URN is later filled from those attributes with a shared JMTE
 * engine, and the action selects a raw message template.
 */
package org.zennoren.plugins.auditlog.formatter;

import com.fasterxml.jackson.databind.JsonNode;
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
import java.util.function.BiFunction;

import org.zennoren.enterprise.integrations.audit.EnterpriseIntegrationsAuditEventTypes;
import org.zennoren.plugins.auditlog.common.GraylogURN;
import org.zennoren.plugins.collections.CollectionAuditEventTypes;
import org.zennoren.plugins.collectors.CollectorAuditEventFormatter;
import org.zennoren.plugins.contentui.ContentUiAuditEventTypes;
import org.zennoren.plugins.datalake.audit.DataLakeAuditEventFormatter;
import org.zennoren.plugins.datatiering.auditlog.DataTieringAuditEventFormatter;
import org.zennoren.plugins.enterprise.search.SearchAuditEventFormatters;
import org.zennoren.plugins.lookup.service.UploadCSVFileAuditEventTypes;
import org.zennoren.plugins.mcp.McpServerAuditEventTypes;
import org.zennoren.plugins.security.SecurityAuditEventFormatters;
import org.zennoren.plugins.securityapp.anomaly.audit.AnomalyDetectionAuditEventTypes;
import org.zennoren.plugins.securityapp.asset.rest.AssetAuditEventTypes;
import org.zennoren.plugins.securityapp.events.actions.rest.EventProcedureAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventAuditEventTypes;
import org.zennoren.plugins.securityapp.events.audit.SecurityEventNotificationAuditEventTypes;
import org.zennoren.plugins.securityapp.investigations.audit.InvestigationAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.audit.GitRepositoryAuditEventTypes;
import org.zennoren.plugins.securityapp.sigma.audit.SigmaAuditEventTypes;
import org.graylog2.audit.AuditActor;
import org.graylog2.audit.AuditEventType;
import org.graylog2.audit.formatter.AuditEventFormatter;
import org.graylog2.audit.formatter.FormattedAuditEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.requireNonNull;
import static org.zennoren.plugins.auditlog.formatter.FormatDescriptor.buildObject;

/**
 * Holds no instance state, only the static tables, so one instance can format any number of
 * events. Each call to format returns a new event object that carries its own resolved attributes.
 * An event type with no table entry is not formatted from a descriptor; it is returned as the
 * unknown-event formatter's result type, built from actor and type alone.
 */
public class GraylogServerEventFormatter implements AuditEventFormatter {

    /**
     * Resolver that reads the top-level field whose name equals the attribute key and returns its
     * text form. buildAttributes calls resolvers with the attribute name as the first argument, so
     * one function can serve many attributes. A missing field or a JSON null yields null, which
     * buildAttributes treats as no value. For example, key userName on {"userName":"admin"} gives
     * admin, and on {} gives null. If a descriptor registers it, any value it finds wins over
     * JSONPaths for the same attribute, because resolvers run first.
     */
    public static final BiFunction<String, JsonNode, String> RESOLVE_FROM_KEY = (key, jsonNode) -> jsonNode.path(key).asText(null);
    /**
     * Also used by the nested event class, which logs per-attribute misses at debug, a failed
     * attribute build at error, and a missing message template at warn.
     */
    private static final Logger LOG = LoggerFactory.getLogger(GraylogServerEventFormatter.class);
    /**
     * One JMTE engine renders every template this class fills itself. That covers attribute
     * templates while attributes are built and the object URN on each objectUrn call. Message
     * templates are handed out unrendered by messageTemplate.
     */
    private static final Engine TEMPLATE_ENGINE = new Engine();

    /**
     * Builds the object URN patterns for the two tables. The arguments passed to it are literal
     * placeholders such as ${alarmCallbackId}, so each stored URN is itself a template that
     * objectUrn fills from the resolved attributes of one event.
     */
    private static final GraylogURN URN = new GraylogURN();
    /**
     * Descriptors for events whose namespace is server, keyed by the bare object name. Each entry
     * lists its attributes, each with one or more JSONPaths into the context (request_entity,
     * response_entity, path_params, query_params or top-level fields), and maps each action to a
     * message template. The ${if x}...${else}...${end} forms are JMTE conditionals. For
     * blacklist_filter create, a resolved filterName prints "blacklist filter "spam" of type ...";
     * an unresolved one falls back to the filterId. Keys must be unique across the literal entries
     * and the merged collector descriptors, because ImmutableMap.Builder.build throws
     * IllegalArgumentException on a duplicate key while the class initializes.
     */
    private static final ImmutableMap<String, FormatDescriptor> DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("alarm_callback", buildObject(URN.alarmCallback("${alarmCallbackId}"))
                    .addAttribute("streamId", "$.path_params.streamid[0]")
                    .addAttribute("alarmCallbackId", "$.response_entity.alarmcallback_id", "$.path_params.alarmCallbackId[0]")
                    .addAttributeTemplate("alarmCallbackType", URN.alarmCallbackType("${value}"), "$.request_entity.type")
                    .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamid[0]")
                    .addAction("create", "alarm callback ${alarmCallbackId} created on stream ${streamId}")
                    .addAction("delete", "alarm callback ${alarmCallbackId} deleted from stream ${streamId}")
                    .addAction("update", "alarm callback ${alarmCallbackId} on stream ${streamId} updated")
                    .build())
            .put("alert_condition", buildObject(URN.alertCondition("${alertConditionId}"))
                    .addAttribute("streamId", "$.path_params.streamId[0]")
                    .addAttribute("alertConditionTitle", "$.request_entity.title")
                    .addAttribute("alertConditionId", "$.response_entity.alert_condition_id", "$.path_params.conditionId[0]")
                    .addAttributeTemplate("alertConditionType", URN.alertConditionType("${value}"), "$.request_entity.type")
                    .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamId[0]")
                    .addAction("create", "alert condition \"${alertConditionTitle}\" created on stream ${streamId}")
                    .addAction("delete", "alert condition ${alertConditionId} deleted from stream ${streamId}")
                    .addAction("update", "alert condition \"${alertConditionTitle}\" on stream ${streamId} updated")
                    .build())
            .put("alert_receiver", buildObject(URN.streamAlertReceiver("${streamId}", "${alertReceiverType}", "${alertReceiverId}"))
                    .addAttribute("streamId", "$.path_params.streamId[0]")
                    .addAttribute("alertReceiverId", "$.query_params.entity[0]")
                    .addAttribute("alertReceiverType", "$.query_params.type[0]")
                    .addAction("create", "alert receiver \"${alertReceiverId}\" of type \"${alertReceiverType}\" created on stream ${streamId}")
                    .addAction("delete", "alert receiver \"${alertReceiverId}\" of type \"${alertReceiverType}\" deleted from stream ${streamId}")
                    .addAction("update", "alert receiver \"${alertReceiverId}\" of type \"${alertReceiverType}\" updated on stream ${streamId}")
                    .build())
            .put("authentication_http_header_config", buildObject(URN.authenticationHTTPHeaderConfig())
                    .addAction("update", "HTTP header authentication configuration updated")
                    .addAttribute("enabled", "$.request_entity.enabled")
                    .addAttribute("username_header", "$.request_entity.username_header")
                    .build())
            .put("authentication_provider_configuration", buildObject(URN.authenticationProviderConfiguration())
                    .addAction("update", "authentication provider configuration updated")
                    .build())
            .put("blacklist_filter", buildObject(URN.blacklistFilter("${filterId}"))
                    .addAttribute("filterId",
                            "$.path_params.filterId[0]",
                            "$.response_entity.id"
                    )
                    .addAttribute("filterType", "$.request_entity.type")
                    .addAttribute("filterName", "$.request_entity.name")
                    .addAction("create", "blacklist filter ${if filterName}\"${filterName}\"${else}${filterId}${end} of type \"${filterType}\" created")
                    .addAction("delete", "blacklist filter ${filterId} deleted")
                    .addAction("update", "blacklist filter ${if filterName}\"${filterName}\"${else}${filterId}${end} of type \"${filterType}\" updated")
                    .build())
            .put("cluster_configuration", buildObject(URN.clusterConfiguration("${configClass}"))
                    .addAttribute("configClass", "$.path_params.configClass[0]")
                    .addAction("create", "cluster configuration \"${configClass}\" created")
                    .addAction("delete", "cluster configuration \"${configClass}\" deleted")
                    .addAction("update", "cluster configuration \"${configClass}\" updated")
                    .build())
            .put("collection", buildObject(URN.collection("${collectionId}"))
                    .addAttribute("collectionId", "$.path_params.collectionId[0]", "$.response_entity.id")
                    .addAttribute("collectionTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAction("create", "collection \"${collectionTitle}\" created")
                    .addAction("delete", "collection ${collectionId} deleted")
                    .addAction("update", "collection \"${collectionTitle}\" updated")
                    .build())
            .put("content_pack", buildObject(URN.contentPack("${contentPackId}"))
                    .addAttribute("contentPackName", "$.request_entity.name", "$.response_entity.name")
                    .addAttribute("contentPackId", "$.path_params.contentPackId[0]", "$.request_entity.id", "$.response_entity.content_pack_id")
                    .addAttribute("contentPackRev", "$.path_params.revision[0]", "$.request_entity.rev", "$.response_entity.content_pack_revision")
                    .addAction("create", "content pack \"${contentPackName}\" with revision \"${contentPackRev}\" created")
                    .addAction("delete", "content pack \"${contentPackId}\" with all revisions deleted")
                    .addAction("delete_rev", "content pack \"${contentPackId}\" revision \"${contentPackRev}\" deleted")
                    .addAction("install", "content pack \"${contentPackId}\" with revision \"${contentPackRev}\" installed")
                    .addAction("uninstall", "content pack \"${contentPackId}\" uninstalled")
                    .build())
            .put("content_pack_entity", buildObject(URN.contentPackEntity("${contentPackId}", "${entityId}"))
                    .addAttribute("contentPackId", "$.contentPackId", "$.content_pack_id")
                    .addAttribute("contentPackRev", "$.contentPackRev", "$.content_pack_revision")
                    .addAttribute("contentPackEntityId", "$.contentPackEntityId", "$.content_pack_entity_id")
                    .addAttribute("entityId", "$.entityId", "$.entity_id")
                    .addAttribute("entityType", "$.entityType", "$.entity_type")
                    .addAttribute("entityTitle", "$.entityTitle", "$.entity_title")
                    .addAction("create", "content pack entity \"${entityTitle}\" (${entityType}) created by installing content pack ${contentPackId}")
                    .addAction("delete", "content pack entity \"${entityTitle}\" (${entityType}) deleted by uninstalling content pack ${contentPackId}")
                    .build())
            .put("dashboard", buildObject(URN.dashboard("${dashboardId}"))
                    .addAttribute("dashboardTitle", "$.request_entity.title")
                    .addAttribute("dashboardId", "$.path_params.dashboardId[0]", "$.response_entity.dashboard_id")
                    .addAction("create", "dashboard \"${dashboardTitle}\" created")
                    .addAction("delete", "dashboard ${dashboardId} deleted")
                    .addAction("update", "dashboard \"${dashboardTitle}\" updated")
                    .build())
            .put("dashboard_widget", buildObject(URN.dashboardWidget("${dashboardId}", "${widgetId}"))
                    .addAttribute("dashboardId", "$.path_params.dashboardId[0]")
                    .addAttribute("widgetId", "$.response_entity.widget_id", "$.path_params.widgetId[0]")
                    .addAttribute("widgetType", "$.request_entity.type")
                    .addAttribute("widgetDescription", "$.request_entity.description")
                    .addAction("create", "widget \"${widgetDescription}\" created on dashboard ${dashboardId}")
                    .addAction("delete", "widget ${widgetId} deleted from dashboard ${dashboardId}")
                    .addAction("update", "widget \"${widgetDescription}\" updated on dashboard ${dashboardId}")
                    .build())
            .put("dashboard_widget_positions", buildObject(URN.dashboardWidgetPositions("${dashboardId}"))
                    .addAttribute("dashboardId", "$.path_params.dashboardId[0]")
                    .addAction("update", "widget positions on dashboard ${dashboardId} updated")
                    .build())
            .put("es_index", buildObject(URN.esIndex("${indexName}"))
                    .addAttribute("indexName", "$.path_params.index[0]", "$.indexName")
                    .addAction("close", "Elasticsearch index \"${indexName}\" closed")
                    .addAction("create", "Elasticsearch index \"${indexName}\" created")
                    .addAction("delete", "Elasticsearch index \"${indexName}\" deleted")
                    .addAction("open", "Elasticsearch index \"${indexName}\" opened")
                    .build())
            .put("es_index_range", buildObject(URN.esIndexRange("${indexName}"))
                    .addAttribute("indexName", "$.index_name")
                    .addAction("create", "Elasticsearch index range for index \"${indexName}\" created")
                    .addAction("delete", "Elasticsearch index range for index \"${indexName}\" deleted")
                    .build())
            .put("es_index_range_update_job", buildObject(URN.esIndexRangeUpdateJob())
                    .addAction("start", "Elasticsearch index range job triggered")
                    .build())
            .put("es_index_retention", buildObject(URN.esIndexRetention())
                    .addAttribute("retentionStrategy", "$.retention_strategy")
                    .addAttribute("indexName", "$.index_name")
                    .addAction("close", "Elasticsearch index \"${indexName}\" closed by retention strategy \"${retentionStrategy}\"")
                    .addAction("delete", "Elasticsearch index \"${indexName}\" deleted by retention strategy \"${retentionStrategy}\"")
                    .build())
            .put("es_index_retention_strategy", buildObject(URN.esIndexRetentionStrategy("${retentionStrategy}"))
                    .addAttribute("retentionStrategy", "$.request_entity.strategy")
                    .addAction("update", "Elasticsearch index retention strategy \"${retentionStrategy}\" updated")
                    .build())
            .put("es_index_rotation", buildObject(URN.esIndexRotation())
                    .addAttribute("rotationStrategy", "$.rotation_strategy")
                    .addAttribute("indexName", "$.index_name")
                    .addAction("complete", "Elasticsearch index rotation strategy \"${rotationStrategy}\" for index \"${indexName}\" completed")
                    .build())
            .put("es_index_template", buildObject(URN.esIndexTemplate())
                    .addAction("update", "Updating Elasticsearch templates")
                    .build())
            .put("es_index_rotation_strategy", buildObject(URN.esIndexRotationStrategy("${rotationStrategy}"))
                    .addAttribute("rotationStrategy", "$.request_entity.strategy")
                    .addAction("update", "Elasticsearch index rotation strategy \"${rotationStrategy}\" updated")
                    .build())
            .put("es_write_index", buildObject(URN.esWriteIndex("${indexName}"))
                    .addAttribute("indexName", "$.indexName")
                    .addAction("update", "Elasticsearch write index changed to \"${indexName}\"")
                    .build())
            .put("es_write_index_update_job", buildObject(URN.esWriteIndexUpdateJob())
                    .addAction("start", "Elasticsearch write index update triggered")
                    .build())
            .put("extractor", buildObject(URN.messageInputExtractor("${inputId}", "${extractorId}"))
                    .addAttribute("inputId", "$.path_params.inputId[0]")
                    .addAttribute("extractorId", "$.response_entity.extractor_id", "$.path_params.extractorId[0]")
                    .addAttribute("extractorTitle", "$.request_entity.title")
                    .addAttribute("extractorType", "$.request_entity.extractor_type")
                    .addAction("create", "extractor \"${extractorTitle}\" created on input ${inputId}")
                    .addAction("delete", "extractor ${extractorId} deleted from input ${inputId}")
                    .addAction("update", "extractor \"${extractorTitle}\" updated on input ${inputId}")
                    .build())
            .put("extractor_order", buildObject(URN.messageInputExtractorOrder("${inputId}"))
                    .addAttribute("inputId", "$.path_params.inputId[0]")
                    .addAction("update", "extractor order for input ${inputId} updated")
                    .build())
            .put("field_type_mapping", buildObject(URN.fieldTypeMapping())
                    .addAttribute("index_sets", "$.request_entity.index_sets")
                    .addAttribute("field", "$.request_entity.field")
                    .addAttribute("fields", "$.request_entity.fields")
                    .addAttribute("type", "$.request_entity.type")
                    .addAttribute("rotate", "$.request_entity.rotate")
                    .addAction("create", "field type mapping for field ${field} created for index sets ${index_sets} with new type ${type}, rotating immediately: ${rotate}")
                    .addAction("delete", "field type mappings for fields ${fields} removed for index sets ${index_sets}," +
                            " rotating immediately: ${rotate}")
                    .build())
            .put("getting_started_guide_opt_out", buildObject(URN.gettingStartedGuideOptOut())
                    .addAction("create", "getting started guide opt-out created")
                    .build())
            .put("grok_pattern", buildObject(URN.grokPattern("${grokPatternId}"))
                    .addAttribute("grokPatternId", "$.response_entity.id", "$.path_params.patternId[0]")
                    .addAttribute("grokPatternName", "$.response_entity.name")
                    .addAction("create", "grok pattern \"${grokPatternName}\" created")
                    .addAction("delete", "grok pattern ${grokPatternId} deleted")
                    .addAction("update", "grok pattern \"${grokPatternName}\" updated")
                    .build())
            .put("grok_pattern_import", buildObject(URN.grokPatternImport())
                    .addAction("create", "imported list of grok patterns")
                    .build())
            .put("index_field_type_profile", buildObject(URN.indexFieldTypeProfile())
                    .addAttribute("name", "$.request_entity.name")
                    .addAttribute("profile_id", "$.path_params.profile_id[0]",
                            "$.response_entity.id",
                            "$.request_entity.id")
                    .addAction("create", "Index field type profile named \"${name}\" created, id: ${profile_id}")
                    .addAction("update", "Index field type profile named \"${name}\" updated, id: ${profile_id}")
                    .addAction("delete", "Index field type profile removed, id: ${profile_id}")
                    .build())
            .put("index_set", buildObject(URN.indexSet("${indexSetId}"))
                    .addAttribute("indexSetId", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("indexSetTitle", "$.response_entity.title")
                    .addAction("create", "index set \"${indexSetTitle}\" (${indexSetId}) created")
                    .addAction("delete", "index set ${indexSetId} deleted")
                    .addAction("delete_failed_snapshot", "failed snapshot for index set ${indexSetId} deleted")
                    .addAction("update", "index set \"${indexSetTitle}\" (${indexSetId}) updated")
                    .build())
            .put("index_set_default_template", buildObject(URN.indexSetDefaultTemplate())
                    .addAttribute("template_id", "$.template_id")
                    .addAttribute("template_title", "$.template_title")
                    .addAction("update", "Set default index set template to \"${template_title}\"(${template_id})")
                    .build())
            .put("load_balancer_status", buildObject(URN.loadBalancerStatus())
                    .addAttribute("lbStatus", "$.path_params.status[0]")
                    .addAction("update", "set load balancer status to \"${lbStatus}\" on node ${nodeId}")
                    .build())
            .put("log_level", buildObject(URN.logLevel())
                    .addAttribute("loggerSubsystem", "$.path_params.subsystem[0]")
                    .addAttribute("loggerName", "$.path_params.loggerName[0]")
                    .addAttribute("logLevel", "$.path_params.level[0]")
                    .addAction("update", "log level updated to \"${logLevel}\" for " +
                            "${if loggerSubsystem}subsystem \"${loggerSubsystem}\"${else}logger \"${loggerName}\"${end}")
                    .build())
            .put("lut_table", buildObject(URN.lookupTable())
                    .addAttribute("tableId", "$.request_entity.id", "$.response_entity.id", "$.path_params.idOrName[0]")
                    .addAttribute("tableTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAttribute("tableName", "$.request_entity.name", "$.response_entity.name")
                    .addAction("create", "lookup table \"${tableTitle}\" (\"${tableName}\") created")
                    .addAction("update", "lookup table \"${tableTitle}\" (\"${tableName}\") updated")
                    .addAction("delete", "lookup table \"${tableTitle}\" (\"${tableName}\") deleted")
                    .build())
            .put("lut_cache", buildObject(URN.lookupTableCache())
                    .addAttribute("cacheId", "$.request_entity.id", "$.response_entity.id", "$.path_params.idOrName[0]")
                    .addAttribute("cacheTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAttribute("cacheName", "$.request_entity.name", "$.response_entity.name")
                    .addAction("create", "lookup table cache \"${cacheTitle}\" (\"${cacheName}\") created")
                    .addAction("update", "lookup table cache \"${cacheTitle}\" (\"${cacheName}\") updated")
                    .addAction("delete", "lookup table cache \"${cacheTitle}\" (\"${cacheName}\") deleted")
                    .build())
            .put("lut_adapter", buildObject(URN.lookupTableAdapter())
                    .addAttribute("adapterId", "$.request_entity.id", "$.response_entity.id", "$.path_params.idOrName[0]")
                    .addAttribute("adapterTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAttribute("adapterName", "$.request_entity.name", "$.response_entity.name")
                    .addAction("create", "lookup table data adapter \"${adapterTitle}\" (\"${adapterName}\") created")
                    .addAction("update", "lookup table data adapter \"${adapterTitle}\" (\"${adapterName}\") updated")
                    .addAction("delete", "lookup table data adapter \"${adapterTitle}\" (\"${adapterName}\") deleted")
                    .build())
            .put("message_decorator", buildObject(URN.messageDecorator("${decoratorId}"))
                    .addAttribute("decoratorId", "$.request_entity.id", "$.path_params.decoratorId[0]")
                    .addAttribute("decoratorType", "$.request_entity.type")
                    .addAttribute("decoratorStream", "$.request_entity.stream")
                    .addAction("create", "message decorator \"${decoratorType}\" created${if decoratorStream} on stream \"${decoratorStream}\"${end}")
                    .addAction("delete", "message decorator ${decoratorId} deleted")
                    .addAction("update", "message decorator \"${decoratorType}\" updated${if decoratorStream} on stream \"${decoratorStream}\"${end}")
                    .build())
            .put("message_input", buildObject(URN.messageInput("${inputId}"))
                    .addAttribute("inputId", "$.path_params.inputId[0]")
                    .addAttribute("inputGlobal", "$.request_entity.global")
                    .addAttribute("inputTitle", "$.request_entity.title")
                    .addAttributeTemplate("inputType", URN.messageInputType("${value}"), "$.request_entity.type")
                    .addAttributeTemplate("inputNode", URN.node("${value}"), "$.request_entity.node")
                    .addAction("create", "${if inputGlobal}global input${else}input${end} \"${inputTitle}\" created${if !inputGlobal} on node ${nodeId}${end}")
                    .addAction("delete", "${if inputGlobal}global input${else}input${end} ${inputId} deleted${if !inputGlobal} on node ${nodeId}${end}")
                    .addAction("start", "${if inputGlobal}global input${else}input${end} ${if inputTitle}\"${inputTitle}\"${else}${inputId}${end} started${if !inputGlobal} on node ${nodeId}${end}")
                    .addAction("stop", "${if inputGlobal}global input${else}input${end} ${if inputTitle}\"${inputTitle}\"${else}${inputId}${end} stopped${if !inputGlobal} on node ${nodeId}${end}")
                    .addAction("setup", "${if inputGlobal}global input${else}input${end} ${if inputTitle}\"${inputTitle}\"${else}${inputId}${end} setup${if !inputGlobal} on node ${nodeId}${end}")
                    .addAction("update", "${if inputGlobal}global input${else}input${end} \"${inputTitle}\" updated${if !inputGlobal} on node ${nodeId}${end}")
                    .build())
            .put("message_output", buildObject(URN.messageOutput("${outputId}"))
                    .addAttribute("outputId", "$.path_params.outputId[0]")
                    .addAttribute("outputTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAttribute("outputType", "$.request_entity.type", "$.response_entity.type")
                    .addAction("create", "message output \"${outputTitle}\" created")
                    .addAction("delete", "message output ${outputId} deleted")
                    .addAction("start", "message output \"${outputTitle}\" started")
                    .addAction("stop", "message output \"${outputTitle}\" stopped")
                    .addAction("update", "message output \"${outputTitle}\" updated")
                    .build())
            .put("message_processing", buildObject(URN.messageProcessing())
                    .addAction("lock", "message processing locked on node ${nodeId}")
                    .addAction("start", "message processing started on node ${nodeId}")
                    .addAction("stop", "message processing stopped on node ${nodeId}")
                    .addAction("unlock", "message processing unlocked on node ${nodeId}")
                    .build())
            .put("message_processor_configuration", buildObject(URN.messageProcessorConfiguration())
                    .addAction("update", "message processor configuration updated")
                    .build())
            .put("node_shutdown", buildObject(URN.nodeShutdown())
                    .addAction("complete", "node shutdown on ${nodeId} complete")
                    .addAction("initiate", "node shutdown on ${nodeId} initiated")
                    .build())
            .put("node_startup", buildObject(URN.nodeStartup())
                    .addAttribute("nodeVersion", "$.version")
                    .addAttribute("nodeJava", "$.java")
                    .addAction("complete", "node startup on ${nodeId} complete - Graylog v${nodeVersion}")
                    .addAction("initiate", "node startup on ${nodeId} initiated - Graylog v${nodeVersion}")
                    .build())
            .put("role", buildObject(URN.role("${roleName}"))
                    .addAttribute("roleName", "$.response_entity.name", "$.path_params.rolename[0]")
                    .addAction("create", "role \"${roleName}\" created")
                    .addAction("delete", "role \"${roleName}\" deleted")
                    .addAction("update", "role \"${roleName}\" updated")
                    .build())
            .put("role_authz_membership", buildObject(URN.roleMembership("${roleName}"))
                    .addAttribute("roleName", "$.roleName")
                    .addAttribute("userName", "$.userName")
                    .addAction("delete", "removed user \"${userName}\" from role \"${roleName}\"")
                    .addAction("update", "added user \"${userName}\" to role \"${roleName}\"")
                    .build())
            .put("role_membership", buildObject(URN.roleMembership("${roleName}"))
                    .addAttribute("roleName", "$.path_params.rolename[0]")
                    .addAttribute("userName", "$.path_params.username[0]")
                    .addAction("delete", "removed user \"${userName}\" from role \"${roleName}\"")
                    .addAction("update", "added user \"${userName}\" to role \"${roleName}\"")
                    .build())
            .put("saved_search", buildObject(URN.savedSearch("${savedSearchId}"))
                    .addAttribute("savedSearchId", "$.response_entity.search_id", "$.path_params.searchId[0]")
                    .addAttribute("savedSearchTitle", "$.request_entity.title")
                    .addAction("create", "saved search \"${savedSearchTitle}\" created")
                    .addAction("delete", "saved search ${savedSearchId} deleted")
                    .addAction("update", "saved search \"${savedSearchTitle}\" updated")
                    .build())
            .put("session", buildObject(URN.session())
                    .addAttribute("remoteAddress", "$.remote_address")
                    .addAttribute("message", "$.message")
                    .addAction("create", "session ${if successful}created${else}creation failed${end} ${if remoteAddress}(from ${remoteAddress})${end}")
                    .addAction("delete", "session deleted")
                    .build())
            .put("static_field", buildObject(URN.messageInputStaticField("${messageInputId}", "${staticFieldKey}"))
                    .addAttribute("messageInputId", "$.path_params.inputId[0]")
                    .addAttribute("staticFieldKey", "$.request_entity.key", "$.path_params.key[0]")
                    .addAction("create", "static field \"${staticFieldKey}\" created on input ${messageInputId}")
                    .addAction("delete", "static field \"${staticFieldKey}\" deleted from input ${messageInputId}")
                    .build())
            .put("stream", buildObject(URN.stream("${streamId}"))
                    .addAttribute("streamId", "$.response_entity.stream_id", "$.path_params.streamId[0]")
                    .addAttribute("streamTitle", "$.request_entity.title")
                    .addAttributeTemplate("stream", URN.stream("${value}"), "$.response_entity.stream_id", "$.path_params.streamId[0]")
                    .addAction("create", "stream \"${streamTitle}\" created")
                    .addAction("delete", "stream ${streamId} deleted")
                    .addAction("start", "stream ${streamId} started")
                    .addAction("stop", "stream ${streamId} stopped")
                    .addAction("update", "stream \"${streamTitle}\" updated")
                    .build())
            .put("stream_output_assignment", buildObject(URN.streamOutputAssignment("${streamId}"))
                    .addAttribute("streamId", "$.path_params.streamid[0]")
                    .addAttribute("outputId", "$.path_params.outputId[0]")
                    .addAttribute("outputCount", "$.request_entity.outputs.length()")
                    .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamid[0]")
                    .addAction("create", "${outputCount} message output(s) added to stream ${streamId}")
                    .addAction("delete", "message output ${outputId} deleted from stream ${streamId}")
                    .build())
           .put("stream_destination_filter", buildObject(URN.streamDestinationFilter("${streamId}", "${filterId}"))
                    .addAttribute("streamId", "$.path_params.streamId[0]")
                    .addAttribute("filterId", "$.response_entity.filter.id", "$.path_params.filterId[0]")
                    .addAttribute("filterTitle", "$.request_entity.filter.title", "$.response_entity.filter.title")
                    .addAttribute("filterStatus", "$.request_entity.filter.status", "$.response_entity.filter.status")
                    .addAttribute("destinationType", "$.request_entity.filter.destination_type", "$.response_entity.filter.destination_type")
                    .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamId[0]")
                    .addAction("create", "destination filter rule ${filterTitle} (${filterId}) created for stream ${streamId}")
                    .addAction("delete", "destination filter rule ${filterTitle} (${filterId}) deleted from stream ${streamId}")
                    .addAction("update", "destination filter rule ${filterTitle} (${filterId}) updated for stream ${streamId}")
                    .build())
            .put("stream_rule", buildObject(URN.streamRule("${streamId}", "${streamRuleId}"))
                    .addAttribute("streamId", "$.path_params.streamid[0]")
                    .addAttribute("streamRuleId", "$.response_entity.streamrule_id", "$.path_params.streamRuleId[0]")
                    .addAttribute("streamRuleType", "$.request_entity.type")
                    .addAttributeTemplate("stream", URN.stream("${value}"), "$.path_params.streamid[0]")
                    .addAction("create", "stream rule \"${streamRuleId}\" created on stream ${streamId}")
                    .addAction("delete", "stream rule ${streamRuleId} deleted from stream ${streamId}")
                    .addAction("update", "stream rule \"${streamRuleId}\" updated on stream ${streamId}")
                    .build())
            .put("support_bundle", buildObject(URN.supporBundle())
                    .addAttribute("filename", "$.path_params.filename")
                    .addAction("create", "Support bundle creation requested")
                    .addAction("download", "Support bundle \"${filename}\" downloaded")
                    .addAction("delete", "Support bundle \"${filename}\" deleted")
                    .build())
            .put("system_job", buildObject(URN.systemJob("${systemJobId}"))
                    .addAttribute("systemJobId", "$.path_params.jobId[0]", "$.response_entity.system_job_id")
                    .addAttribute("systemJobName", "$.request_entity.job_name")
                    .addAction("start", "system job \"${systemJobName}\" started (ID ${systemJobId})")
                    .addAction("stop", "system job \"${systemJobId}\" stopped")
                    .addAction("acknowledge", "system job \"${systemJobId}\" acknowledged")
                    .build())
            .put("system_notification", buildObject(URN.systemNotification("${notificationType}"))
                    .addAttribute("notificationType", "$.path_params.notificationType[0]",
                            "$.notification_type",
                            "$.type")
                    .addAction("create", "system notification of type \"${notificationType}\" created")
                    .addAction("delete", "system notification of type \"${notificationType}\" deleted")
                    .build())
            .put("url_allowlist", buildObject(URN.urlAllowlist())
                    .addAction("update", "url allowlist updated")
                    .build())
            .put("user", buildObject(URN.user("${userId}"))
                    .addAttribute("userId", "$.request_entity.userId", "$.path_params.userId[0]")
                    .addAttribute("userName", "$.request_entity.username", "$.path_params.username[0]")
                    .addAction("create", "user \"${userName}\" created")
                    .addAction("delete", "user \"${userId}\" / \"${userName}\" deleted")
                    .addAction("update", "user \"${userId}\" updated")
                    .build())
            .put("user_roles", buildObject(URN.user("${userId}"))
                    .addAttribute("userId", "$.userId")
                    .addAttribute("userName", "$.userName")
                    .addAttribute("roles", "$.roles")
                    .addAction("update", "user \"${userName}\"[${userId}] roles changed to \"${roles}\"")
                    .build())
            .put("user_access_token", buildObject(URN.userAccessToken("${userId}", "${tokenName}"))
                    .addAttribute("userId", "$.path_params.userId[0]")
                    .addAttribute("tokenName", "$.path_params.name[0]")
                    .addAction("create", "access token \"${tokenName}\" created for user \"${userId}\"")
                    .addAction("delete", "access token deleted from user \"${userId}\"")
                    .build())
            .put("user_password", buildObject(URN.userPassword("${userId}"))
                    .addAttribute("userId", "$.request_entity.userId", "$.path_params.userId[0]")
                    .addAction("update", "password updated for user \"${userId}\"")
                    .build())
            .put("user_permissions", buildObject(URN.userPermissions("${userId}"))
                    .addAttribute("userId", "$.path_params.username[0]")
                    .addAction("delete", "permissions deleted for user \"${userId}\"")
                    .addAction("update", "permissions updated for user \"${userId}\"")
                    .build())
            .put("user_preferences", buildObject(URN.userPreferences("${userId}"))
                    .addAttribute("userId", "$.path_params.username[0]")
                    .addAction("update", "preferences updated for user \"${userId}\"")
                    .build())
            .put("telemetry_user_settings", buildObject(URN.telemetryUserSettings())
                    .addAttribute("enabled", "$.telemetry_enabled")
                    .addAttribute("permission_asked", "$.telemetry_permission_asked")
                    .addAction("update", "telemetry user settings updated: enabled=${enabled} permission_asked=${permission_asked}")
                    .build())
            .putAll(CollectorAuditEventFormatter.DESCRIPTORS)
           .build();

    /**
     * Descriptors for every namespace other than server, keyed as namespace:object; for example,
     * namespace pipeline_processor with object rule is stored under pipeline_processor:rule. Some
     * entries are written here, and the rest are merged from plugin classes with putAll. As with
     * the server table, a key repeated anywhere across these sources makes build fail during class
     * initialization. An entry may define attributes but no actions, as
     * integrations:o365_start_subscription does. Such events still format, with their attributes
     * and object URN, but messageTemplate returns the generic fallback for them.
     */
    private static final ImmutableMap<String, FormatDescriptor> PLUGIN_DESCRIPTORS = ImmutableMap.<String, FormatDescriptor>builder()
            .put("usage_statistics:opt_out", buildObject(URN.pluginURN("usage_statistics", "opt_out"))
                    .addAttribute("optOut", "$.request_entity.opt_out")
                    .addAction("update", "usage statistics opt out updated to \"${optOut}\"")
                    .build())
            .put("license:license", buildObject(URN.pluginURN("license", "license", "${licenseId}"))
                    .addAttribute("licenseId", "$.response_entity.id", "$.path_params.licenseId[0]", "$.licenseId")
                    .addAction("create", "license ${licenseId} created")
                    .addAction("delete", "license ${licenseId} deleted")
                    .addAction("delete_request", "request to delete license ${licenseId}")
                    .addAction("expired", "license ${licenseId} expired")
                    .addAction("email_expired", "license ${licenseId} expired - email sent")
                    .build())
            .put("license:traffic_limit_violation", buildObject(URN.pluginURN("license", "traffic_limit_violation"))
                    .addAction("detected", "license traffic limit violation detected")
                    .addAction("acknowledged", "license traffic limit violation acknowledged")
                    .build())
            .put("license:traffic_limit_violation_settings", buildObject(URN.pluginURN("license", "traffic_limit_violation_settings"))
                    .addAction("update", "Settings for license traffic limit violations updated")
                    .build())
            .put("license:traffic_threshold", buildObject(URN.pluginURN("license", "traffic_threshold", "${threshold}"))
                    .addAttribute("threshold", "$.threshold")
                    .addAction("detected", "license traffic exceeded the ${threshold}% warning threshold")
                    .addAction("acknowledged", "license traffic threshold warning acknowledged")
                    .addAction("email", "license traffic threshold warning - email sent")
                    .addAction("exceeded", "license traffic limit exceeded")
                    .addAction("email_exceeded", "license traffic limit exceeded - email sent")
                    .build())
            .put("sso_auth:config", buildObject(URN.pluginURN("sso_auth", "config"))
                    .addAction("update", "sso authentication configuration updated")
                    .build())
            .put("pipeline_processor:pipeline_connection", buildObject(URN.pluginURN("pipeline_processor", "pipeline_connection", "${streamId}", "${pipelineIds}"))
                    .addAttribute("streamId", "$.request_entity.stream_id", "$.response_entity.stream_id")
                    .addAttribute("pipelineIds", "$.request_entity.pipeline_ids", "$.response_entity.pipeline_ids")
                    .addAction("update", "pipelines connected to stream ${streamId} updated: ${if pipelineIds}${pipelineIds}${else}<none>${end}")
                    .build())
            .put("pipeline_processor:pipeline", buildObject(URN.pluginURN("pipeline_processor", "pipeline", "${pipelineId}"))
                    .addAttribute("pipelineId", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("pipelineTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAction("create", "pipeline \"${pipelineTitle}\" created")
                    .addAction("delete", "pipeline ${pipelineId} deleted")
                    .addAction("update", "pipeline \"${pipelineTitle}\" updated")
                    .build())
            .put("pipeline_processor:rule", buildObject(URN.pluginURN("pipeline_processor", "rule", "${ruleId}"))
                    .addAttribute("ruleId", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("ruleTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAction("create", "pipeline rule \"${ruleTitle}\" created")
                    .addAction("delete", "pipeline rule ${ruleId} deleted")
                    .addAction("update", "pipeline rule \"${ruleTitle}\" updated")
                    .build())
            .put("collector:configuration", buildObject(URN.pluginURN("collector", "configuration", "${configurationId}"))
                    .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("configurationName", "$.request_entity.name", "$.response_entity.name", "$.path_params.name[0]")
                    .addAction("create", "collector configuration \"${configurationName}\" created")
                    .addAction("delete", "collector configuration ${configurationId} deleted")
                    .addAction("update", "collector configuration \"${configurationName}\" updated")
                    .addAction("clone", "collector configuration \"${configurationName}\" cloned from ${configurationId}")
                    .build())
            .put("collector:tags", buildObject(URN.pluginURN("collector", "tags", "${configurationId}"))
                    .addAttribute("configurationId", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("tags", "$.request_entity", "$.response_entity.tags")
                    .addAction("update", "tags for collector configuration ${configurationId} updated: ${if tags}${tags}${else}<none>${end}")
                    .build())
            .put("collector:input", buildObject(URN.pluginURN("collector", "input", "${configurationId}", "${inputId}"))
                    .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("inputId", "$.request_entity.input_id", "$.path_params.inputId[0]")
                    .addAttribute("inputName", "$.request_entity.name", "$.path_params.name[0]")
                    .addAction("create", "input \"${inputName}\" created in collector configuration ${configurationId}")
                    .addAction("delete", "input ${inputId} deleted in collector configuration ${configurationId}")
                    .addAction("update", "input \"${inputName}\" updated in collector configuration ${configurationId}")
                    .addAction("clone", "input \"${inputName}\" cloned from input ${inputId} in collector configuration ${configurationId}")
                    .build())
            .put("collector:output", buildObject(URN.pluginURN("collector", "output", "${configurationId}", "${outputId}"))
                    .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("outputId", "$.request_entity.output_id", "$.path_params.outputId[0]")
                    .addAttribute("outputName", "$.request_entity.name", "$.path_params.name[0]")
                    .addAction("create", "output \"${outputName}\" created in collector configuration ${configurationId}")
                    .addAction("delete", "output ${outputId} deleted in collector configuration ${configurationId}")
                    .addAction("update", "output \"${outputName}\" updated in collector configuration ${configurationId}")
                    .addAction("clone", "output \"${outputName}\" cloned from output ${outputId} in collector configuration ${configurationId}")
                    .build())
            .put("collector:snippet", buildObject(URN.pluginURN("collector", "snippet", "${configurationId}", "${snippetId}"))
                    .addAttribute("configurationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.id[0]")
                    .addAttribute("snippetId", "$.request_entity.snippet_id", "$.path_params.snippetId[0]")
                    .addAttribute("snippetName", "$.request_entity.name", "$.path_params.name[0]")
                    .addAction("create", "snippet \"${snippetName}\" created in collector configuration ${configurationId}")
                    .addAction("delete", "snippet ${snippetId} deleted in collector configuration ${configurationId}")
                    .addAction("update", "snippet \"${snippetName}\" updated in collector configuration ${configurationId}")
                    .addAction("clone", "snippet \"${snippetName}\" cloned from snippet ${snippetId} in collector configuration ${configurationId}")
                    .build())
            .put("report:report", buildObject(URN.pluginURN("report", "report"))
                    .addAttribute("reportTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAttribute("reportId", "$.response_entity.id", "$.path_params.reportId[0]")
                    .addAction("create", "report \"${reportTitle}\" created")
                    .addAction("update", "report \"${reportTitle}\" updated")
                    .addAction("delete", "report ${reportId} deleted")
                    .build())
            .put("report:report_create_job", buildObject(URN.pluginURN("report", "report_create_job"))
                    .addAttribute("reportId", "$.report_id")
                    .addAction("start", "report \"${reportId}\" render job started")
                    .addAction("stop", "report \"${reportId}\" render job stopped")
                    .build())
            .put("report:report_access", buildObject(URN.pluginURN("report", "report_access"))
                    .addAttribute("reportId", "$.path_params.reportId[0]")
                    .addAction("download", "report \"${reportId}\" downloaded by user")
                    .addAction("email", "report \"${reportId}\" email delivery initiated by user")
                    .build())
            .put("archive:archive", buildObject(URN.pluginURN("archive", "archive"))
                    .addAttribute("archiveId", "$.path_params.archiveId[0]", "$.archiveId")
                    .addAttribute("indexName", "$.indexName")
                    .addAttribute("indexAction", "$.indexAction")
                    .addAttribute("outputPath", "$.outputPath")
                    .addAction("create", "archive ${archiveId} for index \"${indexName}\" created in \"${outputPath}\"")
                    .addAction("delete", "archive ${archiveId} deleted")
                    .addAction("restore", "archive ${archiveId} restored into index \"${indexName}\"")
                    .build())
            .put("archive:archive_backend", buildObject(URN.pluginURN("archive", "archive_backend"))
                    .addAttribute("backendId", "$.path_params.id[0]",
                                    "$.response_entity.id")
                    .addAttribute("backendTitle", "$.response_entity.title")
                    .addAttribute("backendType", "$.response_entity.settings.type")
                    .addAction("create", "archive backend \"${backendTitle}\" created")
                    .addAction("delete", "archive backend \"${backendTitle}\" deleted")
                    .addAction("update", "archive backend \"${backendTitle}\" updated")
                    .build())
            .put("archive:archive_config", buildObject(URN.pluginURN("archive", "archive_config"))
                    .addAction("update", "archive configuration updated")
                    .build())
            .put("archive:archive_create_job", buildObject(URN.pluginURN("archive", "archive_create_job"))
                    .addAttribute("archiveId", "$.archiveId")
                    .addAttribute("indexName", "$.path_params.indexName[0]", "$.indexName")
                    .addAttribute("indexAction", "$.path_params.index_action[0]", "$.indexAction")
                    .addAttribute("outputPath", "$.outputPath")
                    .addAction("start", "archive create job for index \"${indexName}\" started")
                    .addAction("stop", "archive create job for index \"${indexName}\" stopped")
                    .build())
            .put("archive:archive_restore_job", buildObject(URN.pluginURN("archive", "archive_restore_job"))
                    .addAttribute("archiveId", "$.path_params.archiveId[0]", "$.archiveId")
                    .addAttribute("indexName", "$.response_entity.metadata.index_name", "$.indexName")
                    .addAction("start", "archive restore job for archive ${archiveId} started")
                    .addAction("stop", "archive restore job for archive ${archiveId} stopped")
                    .build())
            .put("archive:es_index", buildObject(URN.pluginURN("archive", "es_index"))
                    .addAttribute("archiveId", "$.archiveId")
                    .addAttribute("indexName", "$.indexName")
                    .addAction("close", "index \"${indexName}\" closed after archive ${archiveId} run")
                    .addAction("create", "index \"${indexName}\" created after restoring archive ${archiveId}")
                    .addAction("delete", "index \"${indexName}\" deleted after archive ${archiveId} run")
                    .build())
           .put("archive:archive_catalog", buildObject(URN.pluginURN("archive", "archive_catalog"))
                    .addAction("rebuild", "archive catalog rebuild from archive path")
                    .build())
            .put("auditlog:auditlog_entries", buildObject(URN.pluginURN("auditlog", "auditlog_entries"))
                    .addAttribute("eventCount", "$.eventCount")
                    .addAttribute("exportFormat", "$.exportFormat")
                    .addAction("export", "exported ${eventCount} audit log entries as ${exportFormat}")
                    .build())
            .putAll(SearchAuditEventFormatters.DESCRIPTORS)
            .put("events:definition", buildObject(URN.pluginURN("events", "definition", "${eventDefinitionId}"))
                    .addAttribute("eventDefinitionId", "$.request_entity.id", "$.response_entity.id", "$.path_params.definitionId[0]")
                    .addAttribute("eventDefinitionTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAction("create", "Event definition \"${eventDefinitionTitle}\" created")
                    .addAction("delete", "Event definition \"${eventDefinitionId}\" deleted")
                    .addAction("execute", "Event definition \"${eventDefinitionId}\" executed")
                    .addAction("update", "Event definition \"${eventDefinitionTitle}\" updated")
                    .addAction("clear-notification-queue", "Queued notifications for event definition \"${eventDefinitionId}\" cleared")
                    .build())
            .put("events:notification", buildObject(URN.pluginURN("events", "notification", "${eventNotificationId}"))
                    .addAttribute("eventNotificationId", "$.request_entity.id", "$.response_entity.id", "$.path_params.notificationId[0]")
                    .addAttribute("eventNotificationTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAction("create", "Event notification \"${eventNotificationTitle}\" created")
                    .addAction("delete", "Event notification \"${eventNotificationId}\" deleted")
                    .addAction("update", "Event notification \"${eventNotificationTitle}\" updated")
                    .build())
           .put("scheduler:job", buildObject(URN.pluginURN("scheduler", "job", "${schedulerJobId}"))
                    .addAttribute("schedulerJobId", "$.request_entity.id", "$.response_entity.id", "$.path_params.jobDefinitionId[0]")
                    .addAttribute("schedulerJobTitle", "$.request_entity.title", "$.response_entity.title")
                    .addAction("create", "Scheduler job \"${schedulerJobTitle}\" created")
                    .addAction("delete", "Scheduler job \"${schedulerJobId}\" deleted")
                    .addAction("update", "Scheduler job \"${schedulerJobTitle}\" updated")
                    .build())
           .put("scheduler:trigger", buildObject(URN.pluginURN("scheduler", "trigger", "${schedulerTriggerId}"))
                    .addAttribute("schedulerTriggerId", "$.request_entity.id", "$.response_entity.id", "$.path_params.triggerId[0]")
                    .addAction("create", "Event notification \"${schedulerTriggerId}\" created")
                    .build())
           .put("integrations:kinesis_input", buildObject(URN.pluginURN("integrations", "kinesis_input"))
                    .addAttribute("inputId", "$.response_entity.id")
                    .addAttribute("inputTitle", "$.request_entity.name")
                    .addAttribute("inputGlobal", "$.request_entity.global")
                    .addAction("create", "${if inputGlobal}global input${else}input${end} \"${inputTitle}/${inputId}\" created${if !inputGlobal} on node ${nodeId}${end}")
                    .build())
           .put("integrations:kinesis_auto_setup", buildObject(URN.pluginURN("integrations", "kinesis_auto_setup"))
                    .addAttribute("streamName", "$.request_entity.stream_name")
                    .addAttribute("streamARN", "$.response_entity.stream_arn", "$.request_entity.destination_stream_arn")
                    .addAttribute("roleARN", "$.response_entity.role_arn", "$.request_entity.role_arn")
                    .addAttribute("logGroupName", "$.request_entity.log_group_name")
                    .addAction("create_stream", "AWS Kinesis stream \"${streamName}/${streamARN}\" with (1) shard created")
                    .addAction("create_policy", "AWS CloudWatch/Kinesis subscription role policy \"${roleARN}\" created")
                    .addAction("create_subscription", "AWS CloudWatch/Kinesis subscription for stream \"${streamARN}\", log group \"${logGroupName}\", and role \"${roleARN}\" created")
                    .build())
           .put("lookup:mongodb_data_adapter_entry", buildObject(URN.pluginURN("lookup", "mongodb_data_adapter_entry"))
                    .addAttribute("dataAdapterId", "$.request_entity.data_adapter_id", "$.path_params.adapterId[0]")
                    .addAttribute("entryKey", "$.request_entity.key")
                    .addAttribute("entryId", "$.request_entity.id", "$.path_params.entryId[0]")
                    .addAction("create", "entry with key \"${entryKey}\" created in data adapter \"${dataAdapterId}\"")
                    .addAction("update", "entry with key \"${entryKey}\" ${if entryId}(${entryId}) ${end}updated in data adapter \"${dataAdapterId}\"")
                    .addAction("delete", "entry with ID \"${entryId}\" deleted from data adapter \"${dataAdapterId}\"")
                    .build())
           .put("lookup:mongodb_data_adapter_entries", buildObject(URN.pluginURN("lookup", "mongodb_data_adapter_entries"))
                    .addAttribute("dataAdapterId", "$.request_entity.data_adapter_id", "$.path_params.adapterId[0]")
                    .addAction("delete", "all entries for data adapter \"${dataAdapterId}\" deleted")
                    .build())
            .put("forwarder:forwarder", buildObject(URN.pluginURN("forwarder", "forwarder"))
                    .addAttribute("id", "$.response_entity.id", "$.path_params.forwarderId[0]", "$.id")
                    .addAttribute("title", "$.response_entity.title", "$.title")
                    .addAttribute("hostname", "$.response_entity.hostname", "$.hostname")
                    .addAction("create", "Forwarder \"${title}/${id}${if hostname}/${hostname}${end}\" created.")
                    .addAction("update", "Forwarder \"${title}/${id}${if hostname}/${hostname}${end}\" updated.")
                    .addAction("delete", "Forwarder \"${id}\" deleted.")
                    .build())
            .put("forwarder:input_profile", buildObject(URN.pluginURN("forwarder", "input_profile"))
                    .addAttribute("id", "$.response_entity.id", "$.path_params.inputProfileId[0]")
                    .addAttribute("title", "$.response_entity.title")
                    .addAction("create", "Forwarder Input Profile \"${title}/${id}\" created.")
                    .addAction("update", "Forwarder Input Profile \"${title}/${id}\" updated.")
                    .addAction("delete", "Forwarder Input Profile \"${id}\" deleted.")
                    .build())
            .put("forwarder:forwarder_input", buildObject(URN.pluginURN("forwarder", "forwarder_input"))
                    .addAttribute("id", "$.response_entity.id", "$.path_params.forwarderInputId[0]", "$.path_params.inputId[0]")
                    .addAttribute("title", "$.response_entity.title")
                    .addAction("create", "Forwarder Input \"${title}/${id}\" created.")
                    .addAction("update", "Forwarder Input \"${title}/${id}\" updated.")
                    .addAction("delete", "Forwarder Input \"${id}\" deleted.")
                    .addAction("start", "Forwarder Input \"${id}\" starting...")
                    .addAction("stop", "Forwarder Input \"${id}\" stopping...")
                    .build())
            .put("integrations:o365_input", buildObject(URN.pluginURN("integrations", "o365_input"))
                    .addAttribute("id", "$.response_entity.id", "$.path_params.o365InputId[0]", "$.id")
                    .addAttribute("title", "$.response_entity.title", "$.title")
                    .addAction("create", "Input \"${title}/${id}\" created.")
                    .addAction("update", "Input \"${title}/${id}\" updated.")
                    .addAction("delete", "Input \"${id}\" deleted.")
                    .build())
            .put("integrations:o365_start_subscription", buildObject(URN.pluginURN("integrations", "o365_start_subscription"))
                    .addAttribute("id", "$.response_entity.id", "$.path_params.o365InputId[0]", "$.id")
                    .addAttribute("title", "$.response_entity.title", "$.title")
                    .build())
            .put("watchlist:entry", buildObject(URN.pluginURN("watchlist", "entry"))
                    .addAttribute("entity", "$.request_entity.values", "$.path_params.value")
                    .addAttribute("type", "$.request_entity.type", "$.path_params.type")
                    .addAction("add", "Added entry \"${entity}\" to Watchlist \"${type}\"")
                    .addAction("remove", "Removed entry \"${entity}\" from Watchlist \"${type}\"")
                    .build())
            .put("illuminate_bundle_management:bundle", buildObject(URN.pluginURN("illuminate_bundle_management", "bundle"))
                    .addAttribute("ids", "$.request_entity.ids")
                    .addAttribute("enabled", "$.request_entity.enabled")
                    .addAttribute("version", "$.path_params.version[0]")
                    .addAction("install", "Illuminate Spotlight pack(s) \"${ids}\" ${if enabled}enabled${else}disabled${end}.")
                    .addAction("upload", "Illuminate bundle uploaded.")
                    .addAction("download", "Illuminate bundle downloaded.")
                    .addAction("enable", "Illuminate bundle \"${version}\" enabled.")
                    .addAction("delete", "Illuminate bundle \"${version}\" deleted.")
                    .build())
            .put("illuminate_bundle_management:processing", buildObject(URN.pluginURN("illuminate_bundle_management", "processing"))
                    .addAction("restart", "Restarting Illuminate bundle.")
                    .build())
            .put("data_adapter_overrides:data_adapter", buildObject(URN.pluginURN("data_adapter_overrides", "data_adapter"))
                    .addAttribute("dataAdapterId", "$.path_params.dataAdapterId")
                    .addAction("override", "Set overrides for Data Adapter '${dataAdapterId}'")
                    .build())
           .put("search_filters:search_filter", buildObject(URN.pluginURN("search_filters", "search_filter"))
                    .addAttribute("searchFilterId", "$.path_params.filterId")
                    .addAttribute("createdSearchFilterId", "$.response_entity.id")
                    .addAction("create", "search filter \"${createdSearchFilterId}\" created")
                    .addAction("update", "search filter \"${searchFilterId}\" updated")
                    .addAction("delete", "search filter \"${searchFilterId}\" deleted")
                    .build())
            .put("customization:notification", buildObject(URN.pluginURN("customization", "notification", "${notificationId}"))
                    .addAttribute("notificationId", "$.path_params.id[0]", "$.path_params.notificationId[0]")
                    .addAttribute("title", "$.request_entity.title", "$.response_entity.title")
                    .addAttribute("shortMessage", "$.request_entity.shortMessage", "$.response_entity.shortMessage")
                    .addAttribute("longMessage", "$.request_entity.longMessage", "$.response_entity.longMessage")
                    .addAttribute("isActive", "$.request_entity.isActive", "$.response_entity.isActive")
                    .addAttribute("isDismissible", "$.request_entity.isDismissible", "$.response_entity.isDismissible")
                    .addAttribute("atLogin", "$.request_entity.atLogin", "$.response_entity.atLogin")
                    .addAttribute("isGlobal", "$.request_entity.isGlobal", "$.response_entity.isGlobal")
                    .addAttribute("variant", "$.request_entity.variant", "$.response_entity.variant")
                    .addAttribute("hiddenTitle", "$.request_entity.hiddenTitle", "$.response_entity.hiddenTitle")
                    .addAction("create", "notification \"${title}\" created")
                    .addAction("update", "notification ${notificationId}/\"${title}\" updated")
                    .addAction("delete", "notification ${notificationId}/\"${title}\" deleted")
                    .build())
            .put("customization:theme", buildObject(URN.pluginURN("customization", "theme"))
                    .addAttribute("lightTheme", "$.request_entity.light")
                    .addAttribute("darkTheme", "$.request_entity.dark")
                    .addAction("update", "global theme updated")
                    .build())
            .put("customization:email_notification_defaults", buildObject(URN.pluginURN("customization", "email_notification_defaults"))
                    .addAttribute("overrideDefaults", "$.request_entity.override_defaults")
                    .addAction("update", "Email notification defaults updated.")
                    .build())
            .putAll(SecurityAuditEventFormatters.DESCRIPTORS)
            .putAll(ContentUiAuditEventTypes.FORMAT_DESCRIPTORS)
            .putAll(SigmaAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(GitRepositoryAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(InvestigationAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(AnomalyDetectionAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(AssetAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(EnterpriseIntegrationsAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(DataTieringAuditEventFormatter.DESCRIPTORS)
            .putAll(SecurityEventAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(SecurityEventNotificationAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(DataLakeAuditEventFormatter.DESCRIPTORS)
            .putAll(EventProcedureAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(UploadCSVFileAuditEventTypes.Formatter.DESCRIPTORS)
            .put("trino:configure", buildObject(URN.pluginURN("trino", "configure"))
                    .addAction("configure", "Trino node reconfigured.")
                    .build())
            .putAll(CollectionAuditEventTypes.Formatter.DESCRIPTORS)
            .putAll(McpServerAuditEventTypes.DESCRIPTORS)
            .build();

    /**
     * Selects the descriptor table by namespace and builds the event at once, so all JSON parsing
     * and path evaluation happen inside this call rather than when the result is read. For type
     * server/stream/create the lookup key is stream in DESCRIPTORS. For
     * pipeline_processor/rule/update it is pipeline_processor:rule in PLUGIN_DESCRIPTORS. The
     * action takes no part in the lookup; it only selects the message template later.
     */
    @Override
    public FormattedAuditEvent format(AuditActor actor, AuditEventType type, JsonNode context) {
        // server events are keyed by object, plugin events by "namespace:object"
        final FormatDescriptor descriptor = "server".equals(type.namespace()) ?
                DESCRIPTORS.get(type.object()) : PLUGIN_DESCRIPTORS.get(type.namespace() + ":" + type.object());
        // An unknown object or namespace is not treated as an error. The caller still gets a
        // FormattedAuditEvent, in a generic form built only from actor and type, and the context
        // is not read at all.
        if (descriptor == null) {
            return new UnknownAuditEventFormatter.UnknownFormattedAuditEvent(actor, type);
        }
        // Reached only with a non-null descriptor. A null actor here makes the constructor throw
        // NullPointerException. Any failure while extracting attributes is logged instead and
        // leaves the attributes empty.
        return new FormattedServerEvent(actor, type, descriptor, context);
    }

    /**
     * Read-only view of one formatted event. Its attributes are set once, by the constructor, and
     * not changed afterwards. actorUrn, namespace and action pass straight through to the actor
     * and the type. objectUrn renders the descriptor's URN pattern against the attributes on each
     * call, and messageTemplate looks up the raw template for the event's action.
     */
    private static class FormattedServerEvent implements FormattedAuditEvent {
        private final AuditActor actor;
        private final AuditEventType type;
        /**
         * One of the shared static descriptors from the two tables; this class only reads it and
         * never changes it.
         */
        private final FormatDescriptor descriptor;
        /**
         * Starts as an empty immutable map so that a failed buildAttributes still leaves a usable
         * value. Otherwise it holds the immutable map built from the context. Keys are attribute
         * names. Values are whatever object JsonPath or a resolver returned, or the rendered
         * string when the attribute has a template.
         */
        private Map<String, Object> attributes = Collections.emptyMap();

        /**
         * Checks actor, type and descriptor before any parsing, so a null among them fails fast
         * with a named message. The context is not checked here. A null context only fails inside
         * buildAttributes, where the catch below turns it into an empty attribute map.
         */
        FormattedServerEvent(AuditActor actor, AuditEventType type, FormatDescriptor descriptor, JsonNode context) {
            this.actor = requireNonNull(actor, "actor must not be null");
            this.type = requireNonNull(type, "type must not be null");
            this.descriptor = requireNonNull(descriptor, "descriptor must not be null");

            try {
                // Attributes are computed once, here. Later calls to attributes and objectUrn
                // reuse this map instead of parsing the context again, so each event's cost of
                // JSON work is paid at construction.
                this.attributes = buildAttributes(context, descriptor, type);
            } catch (Exception e) {
                // Catching every exception keeps a malformed context or a failing template from
                // stopping the event from being formatted at all. The type and the stack trace are
                // logged at error, and attributes keeps its empty default, so objectUrn then
                // renders its pattern with no attribute values.
                LOG.error("Unable to build attributes for audit event <{}>", type, e);
            }
        }

        /**
         * Two passes fill one builder: first the descriptor's resolver functions, then its
         * JSONPath lists. addAtribute ignores an attribute that already has a value, so a
         * resolver's value takes precedence over any path value for the same name. Failures are
         * logged at debug and skipped one attribute at a time, so one unreadable attribute does
         * not cost the others. Only an exception outside those per-attribute guards, such as from
         * parsing the context, reaches the constructor's catch.
         */
        private static Map<String, Object> buildAttributes(JsonNode context, FormatDescriptor descriptor, AuditEventType type) {
            // The Jackson tree is written out as JSON text and parsed again by JsonPath. The path
            // pass therefore works on JsonPath's own object model, while resolvers still receive
            // the original JsonNode.
            final DocumentContext ctx = JsonPath.parse(context.toString());
            // An immutable builder is used, which is why addAtribute must check for existing keys
            // itself: build would reject a key that was put twice.
            final ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();

            // Resolvers run in the iteration order of the descriptor's map. Each is called with
            // its attribute name and the original context, not the parsed document.
            for (Map.Entry<String, BiFunction<String, JsonNode, String>> entry : descriptor.attributeResolvers().entrySet()) {
                final String attribute = entry.getKey();
                final BiFunction<String, JsonNode, String> resolver = entry.getValue();
                try {
                    // A resolver can signal no value either by returning null or by throwing; both
                    // cases below leave the attribute unresolved for this pass.
                    final String value = resolver.apply(attribute, context);
                    // Only non-null values are stored. A null goes to the debug log, and the
                    // attribute stays open for the JSONPath pass below to fill.
                    if (value != null) {
                        addAtribute(descriptor, builder, attribute, value);
                    } else {
                        LOG.debug("Unable to get attribute <{}> value via resolver function <{}> from audit event type: {}", attribute, resolver, type);
                    }
                } catch (Exception e) {
                    // The exception is logged at debug with its stack trace and swallowed, so a
                    // resolver that fails on one event shape does not abort the remaining
                    // attributes or the event.
                    LOG.debug("Exception while resolving attribute <{}> value via resolver function <{}> from audit event type: {}", attribute, resolver, type, e);
                }
            }

            // asMap groups all JSONPaths registered for one attribute, so each attribute is
            // resolved once from its whole list of candidate paths rather than once per path.
            for (Map.Entry<String, Collection<String>> entry : descriptor.attributeJsonPaths().asMap().entrySet()) {
                final String attribute = entry.getKey();
                final Collection<String> jsonPaths = entry.getValue();
                // The value chosen is the last non-null result in the collection's iteration
                // order, not the first, since reduce((a, b) -> b) keeps discarding the earlier
                // element. Take alarm_callback, assuming the collection keeps the order the paths
                // were added in. If $.response_entity.alarmcallback_id resolves to abc and
                // $.path_params.alarmCallbackId[0] to def, alarmCallbackId becomes def. If only
                // the first resolves, it becomes abc.
                final Object value = jsonPaths.stream()
                        .map(jsonPath -> {
                            // Null or empty path strings are skipped before they reach JsonPath,
                            // which cannot compile an empty path.
                            if (!Strings.isNullOrEmpty(jsonPath)) {
                                try {
                                    // With JsonPath's default configuration, reading a path that
                                    // is absent from the document throws, and the catch turns that
                                    // into null. A path ending in a function returns a computed
                                    // value. For example, $.request_entity.outputs.length() on an
                                    // outputs array of two elements yields 2, which
                                    // stream_output_assignment prints as "2 message output(s)".
                                    return ctx.read(jsonPath);
                                } catch (Exception e) {
                                    // paths that cannot be read yield no value
                                }
                            }
                            // Null marks a path that produced nothing, including one that points
                            // at a JSON null. The nonNull filter drops these before the reduction,
                            // so such a path never overrides an earlier real value.
                            return null;
                        })
                        .filter(Objects::nonNull)
                        .reduce((a, b) -> b)
                        .orElse(null);
                // A value from this pass still goes through addAtribute's existing-key check, so
                // it can fill a gap left by the resolvers but cannot replace one of their values.
                if (value != null) {
                    addAtribute(descriptor, builder, attribute, value);
                } else {
                    // All candidate paths are joined with commas in the debug message, since any
                    // of them could have been the one expected to match.
                    LOG.debug("Unable to get attribute <{}> value via JSONPaths <{}> from audit event type: {}", attribute, Joiner.on(", ").join(jsonPaths), type);
                }
            }

            // No key appears twice at this point, because every put went through the existing-key
            // check, so build cannot fail on duplicates here.
            return builder.build();
        }

        /**
         * Stores one attribute unless it already has a value, rendering it through the attribute's
         * template when the descriptor defines one. The presence check builds a snapshot map from
         * the builder on every call. That snapshot is what keeps a second value for the same name
         * out of the builder, and with it the duplicate key that ImmutableMap.Builder.build
         * rejects.
         */
        private static void addAtribute(FormatDescriptor descriptor, ImmutableMap.Builder<String, Object> builder, String attribute, Object value) {
            if (builder.build().containsKey(attribute)) {
                // do nothing if we already have a value for this attribute
                return;
            }
            // A templated attribute stores the rendered string, not the raw value. Take the stream
            // attribute of alarm_callback. The value read from $.path_params.streamid[0] replaces
            // ${value} in the URN.stream pattern, so the attribute holds a full stream URN rather
            // than a bare id.
            if (descriptor.attributeTemplates().containsKey(attribute)) {
                final String template = descriptor.attributeTemplates().getOrDefault(attribute, "${value}");
                // The template sees the value under the single name value. Other attributes are
                // not in its model, so an attribute template cannot refer to them.
                builder.put(attribute, TEMPLATE_ENGINE.transform(template, Collections.singletonMap("value", value)));
            } else {
                // An attribute without a template is stored exactly as JsonPath or the resolver
                // returned it. It may be a string, number, boolean, list or map, as with
                // field_type_mapping's index_sets or pipeline_connection's pipelineIds.
                builder.put(attribute, value);
            }
        }

        /**
         * Depends only on the actor; the descriptor and context play no part.
         */
        @Override
        public String actorUrn() {
            return actor.urn();
        }

        @Override
        public String namespace() {
            // Returns the type's namespace as given, such as server. This is not the table key
            // used in format, which for plugins also includes the object.
            return type.namespace();
        }

        /**
         * Renders the descriptor's URN pattern against the attributes on every call, so repeated
         * calls repeat the template work. For a stream event whose streamId resolved to s1, the
         * ${streamId} placeholder becomes s1. Entries whose pattern was built with no placeholder
         * arguments, such as session, take no attribute into their URN.
         */
        @Override
        public String objectUrn() {
            return TEMPLATE_ENGINE.transform(descriptor.object(), attributes);
        }

        @Override
        public String action() {
            // The raw action string from the type is also the key that messageTemplate looks up in
            // the descriptor's actions.
            return type.action();
        }

        /**
         * Returns the unrendered template for this action. Names in it, such as ${streamTitle},
         * refer to attribute keys, while some, such as ${nodeId} or ${successful}, are not among
         * any attribute defined in these tables; filling them is left to whoever renders the
         * message. A descriptor lists only some actions: content_pack has delete_rev, stream has
         * start and stop. Any action a descriptor lacks ends in the fallback below.
         */
        @Override
        public String messageTemplate() {
            // An action missing from the map gives null here, and an empty template is treated the
            // same way by the check that follows.
            final String template = descriptor.actions().get(type.action());
            if (Strings.isNullOrEmpty(template)) {
                // Logged at warn rather than debug because it means the descriptor lacks an action
                // that the event type produced. It repeats on every call for such an event.
                LOG.warn("Missing message template for {}, using fallback template.", type.toTypeString());
                // The fallback uses only the generic names actor, namespace, object and action,
                // not any descriptor attribute, so it does not depend on which attributes
                // resolved.
                return "${actor} - [${namespace}]${object} ${action}";
            }
            return template;
        }

        /**
         * Returns the map set in the constructor. It is empty if extraction failed or nothing
         * resolved, and immutable in both cases, so callers cannot add to it.
         */
        @Override
        public Map<String, Object> attributes() {
            return attributes;
        }
    }
}
