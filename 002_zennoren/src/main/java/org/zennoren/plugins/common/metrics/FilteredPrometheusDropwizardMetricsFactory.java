/*
 * Builds a Prometheus collector that exposes a chosen subset of the Dropwizard metrics in a
 * MetricRegistry as renamed, labelled series. buildMapperConfigs produces one MapperConfig per
 * exported series through the two map helpers. Each config carries a gl_-prefixed name, a dotted
 * glob match string and a label map with a node label. create() uses that one array twice.
 * Compiled as regexes, it becomes the name predicate for a FilteredMetricRegistry, and as a list
 * it drives a CustomMappingSampleBuilder, so both views of which metrics exist come from the same
 * entries. Neither method keeps state between calls: each create() builds fresh configs, patterns
 * and exporter.
 */
package org.zennoren.plugins.common.metrics;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;

import io.prometheus.client.dropwizard.DropwizardExports;
import io.prometheus.client.dropwizard.samplebuilder.CustomMappingSampleBuilder;
import io.prometheus.client.dropwizard.samplebuilder.MapperConfig;
import io.prometheus.client.dropwizard.samplebuilder.SampleBuilder;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.graylog2.plugin.system.NodeId;

/**
 * Both fields are set once in the constructor and only read afterwards, so repeated create() calls
 * build equivalent exporters from the same registry and node id. Exported metrics are listed in
 * exactly one place, the array in buildMapperConfigs. Adding, removing or relabelling a series
 * means editing that array and nothing else in the class. The filter predicate and the sample
 * builder both derive from it automatically.
 */
public class FilteredPrometheusDropwizardMetricsFactory {
    /**
     * The full source registry. This class never registers or removes metrics in it. It only hands
     * the registry to FilteredMetricRegistry inside create(), which is the sole place it is read
     * here.
     */
    private final MetricRegistry metricRegistry;
    /**
     * Only used through toString() in map(), where its text becomes the value of the node label in
     * every config. Because map() runs during create(), the text is captured at that moment and
     * fixed into the returned exporter's configs.
     */
    private final NodeId nodeId;

    /**
     * Both arguments come from the injector. The constructor only stores them and does no other
     * work, so building the configs and compiling patterns waits until create() is called.
     */
    @Inject
    public FilteredPrometheusDropwizardMetricsFactory(MetricRegistry metricRegistry, NodeId nodeId) {
        this.metricRegistry = metricRegistry;
        // No null check is made here. A null nodeId only fails later, when map() calls toString()
        // on it during create(), and it fails there with a NullPointerException rather than at
        // construction.
        this.nodeId = nodeId;
    }

    /**
     * Wires registry → name predicate → custom sample builder → DropwizardExports. The predicate
     * handed to FilteredMetricRegistry returns true only for names that fit at least one entry's
     * match string read as a regex. The sample builder then gives those metrics their gl_ names
     * and labels. Both stages are built from the same array within this one call, so the exporter
     * always pairs a filter and a mapping that agree on the entry list.
     */
    public DropwizardExports create() {
        // Built once and reused for both the regex list and the sample builder, which keeps filter
        // and mapping from drifting apart. An entry added to buildMapperConfigs both admits its
        // metrics and renames them. Building per call also means the node label reflects nodeId as
        // it is when create() runs.
        final MapperConfig[] mapperConfigs = buildMapperConfigs();
        // Each glob string is compiled as a Java regex, not as a glob. In that reading every '.'
        // matches any single character and '.*' matches any run, dots included. So
        // 'org.graylog2.lookup.caches.*.hits' accepts 'org.graylog2.lookup.caches.a.b.hits', and
        // 'jvm.threads.*' accepts plain 'jvm.threads', since '.*' may match nothing. The regex
        // pass can therefore admit names that a per-segment reading of the same glob would not.
        // Compiling up front lets every later name check reuse these Pattern objects instead of
        // recompiling. An entry whose string is not a valid regex would make Pattern.compile throw
        // here, aborting create().
        final List<Pattern> prometheusMetricPatterns = Arrays.stream(mapperConfigs)
                .map(mc -> Pattern.compile(mc.getMatch()))
                .collect(Collectors.toList());

        // The lambda captures the pattern list compiled above. Because one hit is enough, entries
        // that share a match string admit exactly the names a single entry would. The two lookup
        // adapter refresh entries, gl_lookup_table_refresh and gl_lookup_adapter_refresh, are an
        // example: duplicates change what the sample builder sees, not what the filter lets
        // through. Likewise the fixed labels and the metric names play no part in filtering; only
        // getMatch() does.
        final FilteredMetricRegistry filteredMetricRegistry =
                new FilteredMetricRegistry(this.metricRegistry, name -> metricHasPrometheusMapping(prometheusMetricPatterns, name));
        // Arrays.asList gives a fixed-size list view over the same array, in array order, without
        // copying. Nothing writes to the array after this point, so the view and the regex list
        // above describe identical entries. Choosing between overlapping globs such as the
        // Rule.*.* and Rule.*.*.* entries is left to the builder's own matching, since the filter
        // admits both alike.
        final SampleBuilder sampleBuilder = new CustomMappingSampleBuilder(Arrays.asList(mapperConfigs));
        // DropwizardExports reads metrics through the filtered registry and passes each one to the
        // sample builder for naming and labelling. Each call returns a new collector. This method
        // does not register it anywhere, so placing it in a Prometheus collector registry is up to
        // the caller.
        return new DropwizardExports(filteredMetricRegistry, sampleBuilder);
    }

    /**
     * True when any pattern matches the whole name. matches() anchors at both ends, so
     * "org.zennoren.rulemetrics.*" accepts "org.zennoren.rulemetrics.bytes" but not
     * "x.org.graylog.rulemetrics.bytes". The scan stops at the first hit, so its cost grows with
     * the number of entries for each name checked. An empty list rejects every name.
     */
    private boolean metricHasPrometheusMapping(List<Pattern> prometheusMetricPatterns, String name) {
        // Patterns here are regexes compiled from glob strings, so the dots between literal
        // segments are any-character wildcards too. With the doc comment's example,
        // 'orgXzennorenXrulemetricsXbytes' also passes, because each 'X' meets a '.'. A null name
        // makes matcher() throw a NullPointerException, so callers must pass non-null names.
        return prometheusMetricPatterns.stream().anyMatch(pattern -> pattern.matcher(name).matches());
    }

    /**
     * Returns a fresh array on every call, with the node label filled from nodeId at that moment.
     * Entries take three shapes. A name with no '*' needs no label arguments and yields only node.
     * A glob has '*' segments that become positional labels. An entry with fixed extra labels
     * folds several source metrics into one exported name: the three buffer_size entries give
     * gl_buffer_size with type input, output or process. The extractor block is seven extractor
     * types times six measurements, forty-two entries over six names.
     */
    MapperConfig[] buildMapperConfigs() {
        // In entries with several "*", label names are taken by position.
        // "org.zennoren.plugins.pipelineprocessor.ast.Pipeline.*.*.*.*" with pipeline, stage,
        // stage_number, type gives pipeline=${0} through type=${3}, in that order. The
        // Pipeline.*.* and Pipeline.*.*.*.* entries differ only in how many segments they match.
        // The regex filter cannot tell them apart, because its ".*" also spans dots.
        return new MapperConfig[]{
                // generic mappers
                map("log_appenders", "org.apache.logging.log4j.core.Appender.*", "status"),
                map("license_status", "org.zennoren.enterprise.license.status.*", "status"),
                map("stream_incoming_messages", "org.graylog2.plugin.streams.Stream.*.incomingMessages", "stream"),
                map("stream_rules_execution_time", "org.graylog2.plugin.streams.Stream.*.StreamRule.*.executionTime", "stream", "stream_rule"),
                // forwarder
                map("enterprise_forwarder_journal_written_bytes", "org.zennoren.enterprise.integrations.outputs.forwarder.buffer.ForwarderJournallingMessageHandler.*.writtenBytes", "forwarder"),
                map("enterprise_forwarder_journal_last_flush_time", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.lastFlushTime", "forwarder"),
                map("enterprise_forwarder_journal_log_end_offset", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.logEndOffset", "forwarder"),
                map("enterprise_forwarder_journal_number_segments", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.numberOfSegments", "forwarder"),
                map("enterprise_forwarder_journal_oldest_segment", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.oldest_segment", "forwarder"),
                map("enterprise_forwarder_journal_read_messages", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.readMessages", "forwarder"),
                map("enterprise_forwarder_journal_read_time", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.readTime", "forwarder"),
                map("enterprise_forwarder_journal_recovery_point", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.recoveryPoint", "forwarder"),
                map("enterprise_forwarder_journal_size", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.size", "forwarder"),
                map("enterprise_forwarder_journal_uncommitted_messages", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.uncommittedMessages", "forwarder"),
                map("enterprise_forwarder_journal_unflushed_messages", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.unflushedMessages", "forwarder"),
                map("enterprise_forwarder_journal_write_discarded_messages", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.writeDiscardedMessages", "forwarder"),
                map("enterprise_forwarder_journal_write_time", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.writeTime", "forwarder"),
                map("enterprise_forwarder_journal_written_messages", "org.zennoren.enterprise.integrations.outputs.forwarder.journal.ForwarderJournal.*.writtenMessages", "forwarder"),
                // legacy alarm callback
                map("legacy_alarm_callback_failed_other", "org.zennoren.events.legacy.LegacyAlarmCallbackEventNotification.*.executions.failed_other", "alarm_callback"),
                map("legacy_alarm_callback_failed_permanently", "org.zennoren.events.legacy.LegacyAlarmCallbackEventNotification.*.executions.failed_permanently", "alarm_callback"),
                map("legacy_alarm_callback_failed_temporarily", "org.zennoren.events.legacy.LegacyAlarmCallbackEventNotification.*.executions.failed_temporarily", "alarm_callback"),
                map("legacy_alarm_callback_in_grace_period", "org.zennoren.events.legacy.LegacyAlarmCallbackEventNotification.*.executions.in_grace_period", "alarm_callback"),
                map("legacy_alarm_callback_successful", "org.zennoren.events.legacy.LegacyAlarmCallbackEventNotification.*.executions.successful", "alarm_callback"),
                map("legacy_alarm_callback_total", "org.zennoren.events.legacy.LegacyAlarmCallbackEventNotification.*.executions.total", "alarm_callback"),
                // event processor
                map("event_processor_events_created", "org.zennoren.events.processor.aggregation.AggregationEventProcessor.*.events_created",
                        ImmutableMap.of("type", "aggregation"), "processor_id"),
                map("event_processor_events_created", "org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessor.*.events_created",
                        ImmutableMap.of("type", "correlation"), "processor_id"),
                map("event_processor_event_execution_count", "org.zennoren.events.processor.aggregation.AggregationEventProcessor.*.execution_count",
                        ImmutableMap.of("type", "aggregation"), "processor_id"),
                map("event_processor_event_execution_count", "org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessor.*.execution_count",
                        ImmutableMap.of("type", "correlation"), "processor_id"),
                map("event_processor_event_execution_exception", "org.zennoren.events.processor.aggregation.AggregationEventProcessor.*.execution_exception",
                        ImmutableMap.of("type", "aggregation"), "processor_id"),
                map("event_processor_event_execution_exception", "org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessor.*.execution_exception",
                        ImmutableMap.of("type", "correlation"), "processor_id"),
                map("event_processor_event_execution_successful", "org.zennoren.events.processor.aggregation.AggregationEventProcessor.*.execution_successful",
                        ImmutableMap.of("type", "aggregation"), "processor_id"),
                map("event_processor_event_execution_successful", "org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessor.*.execution_successful",
                        ImmutableMap.of("type", "correlation"), "processor_id"),
                map("event_processor_event_execution_time", "org.zennoren.events.processor.aggregation.AggregationEventProcessor.*.execution_time",
                        ImmutableMap.of("type", "aggregation"), "processor_id"),
                map("event_processor_event_execution_time", "org.zennoren.plugins.events.processor.correlation.CorrelationEventProcessor.*.execution_time",
                        ImmutableMap.of("type", "correlation"), "processor_id"),
                // gelf/http
                map("input_empty_messages", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.emptyMessages", "input"),
                map("input_incoming_messages", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.incomingMessages", "input"),
                map("input_open_connections", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.open_connections", "input"),
                map("input_raw_size", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.rawSize", "input"),
                map("input_read_bytes_one_sec", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.read_bytes_1sec", "input"),
                map("input_read_bytes_total", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.read_bytes_total", "input"),
                map("input_total_connections", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.total_connections", "input"),
                map("input_written_bytes_one_sec", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.written_bytes_1sec", "input"),
                map("input_written_bytes_total", "org.graylog2.inputs.gelf.http.GELFHttpInput.*.written_bytes_total", "input"),
                // pipelines
                map("pipeline", "org.zennoren.plugins.pipelineprocessor.ast.Pipeline.*.*", "pipeline", "type"),
                map("pipeline_rule", "org.zennoren.plugins.pipelineprocessor.ast.Rule.*.*", "rule", "type"),
                map("pipeline_rule_stage", "org.zennoren.plugins.pipelineprocessor.ast.Rule.*.*.*", "rule", "stage", "type"),
                map("pipeline_stage_number", "org.zennoren.plugins.pipelineprocessor.ast.Pipeline.*.*.*.*", "pipeline", "stage", "stage_number", "type"),
                map("pipeline_rule_stage_number", "org.zennoren.plugins.pipelineprocessor.ast.Rule.*.*.*.*", "rule", "stage", "stage_number", "type"),
                // rule metrics
                map("accounting_bytes_destination", "org.zennoren.rulemetrics.*", "destination"),
                // threadfactory
                map("output_buffer_thread_factory", "org.graylog2.buffers.OutputBuffer.thread_factory.*", "status"),
                // input extractors
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.CopyInputExtractor.copy_input.*.conditionHits",
                        ImmutableMap.of("type", "copy_input"), "extractor_id"),
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.GrokExtractor.grok.*.conditionHits",
                        ImmutableMap.of("type", "grok"), "extractor_id"),
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.RegexExtractor.regex.*.conditionHits",
                        ImmutableMap.of("type", "regex"), "extractor_id"),
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.RegexReplaceExtractor.regex_replace.*.conditionHits",
                        ImmutableMap.of("type", "regex_replace"), "extractor_id"),
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.SplitAndIndexExtractor.split_and_index.*.conditionHits",
                        ImmutableMap.of("type", "split_index"), "extractor_id"),
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.SubstringExtractor.substring.*.conditionHits",
                        ImmutableMap.of("type", "substring"), "extractor_id"),
                map("extractor_condition_hits", "org.graylog2.inputs.extractors.JsonExtractor.json.*.conditionHits",
                        ImmutableMap.of("type", "json"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.CopyInputExtractor.copy_input.*.conditionMisses",
                        ImmutableMap.of("type", "copy_input"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.GrokExtractor.grok.*.conditionMisses",
                        ImmutableMap.of("type", "grok"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.RegexExtractor.regex.*.conditionMisses",
                        ImmutableMap.of("type", "regex"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.RegexReplaceExtractor.regex_replace.*.conditionMisses",
                        ImmutableMap.of("type", "regex_replace"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.SplitAndIndexExtractor.split_and_index.*.conditionMisses",
                        ImmutableMap.of("type", "split_index"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.SubstringExtractor.substring.*.conditionMisses",
                        ImmutableMap.of("type", "substring"), "extractor_id"),
                map("extractor_condition_misses", "org.graylog2.inputs.extractors.JsonExtractor.json.*.conditionMisses",
                        ImmutableMap.of("type", "json"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.CopyInputExtractor.copy_input.*.conditionTime",
                        ImmutableMap.of("type", "copy_input"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.GrokExtractor.grok.*.conditionTime",
                        ImmutableMap.of("type", "grok"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.RegexExtractor.regex.*.conditionTime",
                        ImmutableMap.of("type", "regex"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.RegexReplaceExtractor.regex_replace.*.conditionTime",
                        ImmutableMap.of("type", "regex_replace"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.SplitAndIndexExtractor.split_and_index.*.conditionTime",
                        ImmutableMap.of("type", "split_index"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.SubstringExtractor.substring.*.conditionTime",
                        ImmutableMap.of("type", "substring"), "extractor_id"),
                map("extractor_condition_time", "org.graylog2.inputs.extractors.JsonExtractor.json.*.conditionTime",
                        ImmutableMap.of("type", "json"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.CopyInputExtractor.copy_input.*.executionTime",
                        ImmutableMap.of("type", "copy_input"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.GrokExtractor.grok.*.executionTime",
                        ImmutableMap.of("type", "grok"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.RegexExtractor.regex.*.executionTime",
                        ImmutableMap.of("type", "regex"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.RegexReplaceExtractor.regex_replace.*.executionTime",
                        ImmutableMap.of("type", "regex_replace"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.SplitAndIndexExtractor.split_and_index.*.executionTime",
                        ImmutableMap.of("type", "split_index"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.SubstringExtractor.substring.*.executionTime",
                        ImmutableMap.of("type", "substring"), "extractor_id"),
                map("extractor_execution_time", "org.graylog2.inputs.extractors.JsonExtractor.json.*.executionTime",
                        ImmutableMap.of("type", "json"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.CopyInputExtractor.copy_input.*.completeExecutionTime",
                        ImmutableMap.of("type", "copy_input"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.GrokExtractor.grok.*.completeExecutionTime",
                        ImmutableMap.of("type", "grok"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.RegexExtractor.regex.*.completeExecutionTime",
                        ImmutableMap.of("type", "regex"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.RegexReplaceExtractor.regex_replace.*.completeExecutionTime",
                        ImmutableMap.of("type", "regex_replace"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.SplitAndIndexExtractor.split_and_index.*.completeExecutionTime",
                        ImmutableMap.of("type", "split_index"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.SubstringExtractor.substring.*.completeExecutionTime",
                        ImmutableMap.of("type", "substring"), "extractor_id"),
                map("extractor_complete_execution_time", "org.graylog2.inputs.extractors.JsonExtractor.json.*.completeExecutionTime",
                        ImmutableMap.of("type", "json"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.CopyInputExtractor.copy_input.*.converterExecutionTime",
                        ImmutableMap.of("type", "copy_input"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.GrokExtractor.grok.*.converterExecutionTime",
                        ImmutableMap.of("type", "grok"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.RegexExtractor.regex.*.converterExecutionTime",
                        ImmutableMap.of("type", "regex"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.RegexReplaceExtractor.regex_replace.*.converterExecutionTime",
                        ImmutableMap.of("type", "regex_replace"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.SplitAndIndexExtractor.split_and_index.*.converterExecutionTime",
                        ImmutableMap.of("type", "split_index"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.SubstringExtractor.substring.*.converterExecutionTime",
                        ImmutableMap.of("type", "substring"), "extractor_id"),
                map("extractor_converter_execution_time", "org.graylog2.inputs.extractors.JsonExtractor.json.*.converterExecutionTime",
                        ImmutableMap.of("type", "json"), "extractor_id"),
                // lookup adapter
                map("lookup_table_refresh", "org.graylog2.lookup.adapters.*.refresh", "lookup_table"),
                map("lookup_table_requests", "org.graylog2.lookup.adapters.*.requests", "lookup_table"),
                // lookup cache
                map("lookup_cache_hits", "org.graylog2.lookup.caches.*.hits", "cache"),
                map("lookup_cache_misses", "org.graylog2.lookup.caches.*.misses", "cache"),
                map("lookup_cache_requests", "org.graylog2.lookup.caches.*.requests", "cache"),
                map("lookup_cache_entries", "org.graylog2.lookup.caches.*.entries", "cache"),
                map("lookup_cache_lookup_time", "org.graylog2.lookup.caches.*.lookupTime", "cache"),
                // lookup
                map("lookup_adapter_refresh", "org.graylog2.lookup.adapters.*.refresh", "adapter"),
                // plugins
                // cef plugin
                map("pipeline_rule_cef_parse_time", "org.zennoren.plugins.cef.pipelines.rules.CEFParserFunction.parseTime"),
                // collector plugin
                map("collector_etag_cache_hits", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.hits"),
                map("collector_etag_cache_misses", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.misses"),
                map("collector_cache_hit_rate", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.hit-rate"),
                map("collector_cache_miss_rate", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.miss-rate"),
                map("collector_cache_evictions", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.evictions"),
                map("collector_cache_load_exceptions", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.load-exceptions"),
                map("collector_cache_load_successes", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.load-successes"),
                map("collector_cache_requests", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.requests"),
                map("collector_cache_total_load_time_ns", "org.zennoren.plugins.collector.configurations.CollectorConfigurationService.etag-cache.total-load-time-ns"),
                // geo plugin
                map("geoip_legacy_resolve_time", "org.zennoren.plugins.map.geoip.GeoIpResolverEngine.resolveTime"),
                // pipeline interpreter
                map("pipeline_interpreter_execution_time", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.executionTime"),
                map("pipeline_interpreter_cache_evictions", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.evictions"),
                map("pipeline_interpreter_cache_hit_rate", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.hit-rate"),
                map("pipeline_interpreter_cache_hits", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.hits"),
                map("pipeline_interpreter_cache_load_exceptions", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.load-exceptions"),
                map("pipeline_interpreter_cache_load_successes", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.load-successes"),
                map("pipeline_interpreter_cache_miss_rate", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.miss-rate"),
                map("pipeline_interpreter_cache_misses", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.misses"),
                map("pipeline_interpreter_cache_requests", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.requests"),
                map("pipeline_interpreter_cache_total_load_time_ns", "org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter.stage-cache.total-load-time-ns"),
                // sidecar plugin
                map("sidecar_configuration_cache_evictions", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.evictions"),
                map("sidecar_configuration_cache_hit_rate", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.hit-rate"),
                map("sidecar_configuration_cache_his", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.hits"),
                map("sidecar_configuration_cache_load_exceptions", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.load-exceptions"),
                map("sidecar_configuration_cache_load_successes", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.load-successes"),
                map("sidecar_configuration_cache_miss_rate", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.miss-rate"),
                map("sidecar_configuration_cache_misses", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.misses"),
                map("sidecar_configuration_cache_requests", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.requests"),
                map("sidecar_configuration_cache_total_load_time_ns", "org.zennoren.plugins.sidecar.services.ConfigurationService.etag-cache.total-load-time-ns"),
                // threatintel plugin
                map("threat_intel_otx_http_request_errors", "org.zennoren.plugins.threatintel.adapters.otx.OTXDataAdapter.httpRequestErrors"),
                map("threat_intel_otx_http_request_time", "org.zennoren.plugins.threatintel.adapters.otx.OTXDataAdapter.httpRequestTime"),
                map("threat_intel_private_net_lookup_time", "org.zennoren.plugins.threatintel.functions.misc.PrivateNetLookupFunction.lookupTime"),
                map("threat_intel_whois_request_time", "org.zennoren.plugins.threatintel.whois.ip.WhoisIpLookup.whoisRequestTime"),
                // job scheduler
                map("event_bus_job_scheduler_system_posts", "org.zennoren.scheduler.eventbus.JobSchedulerEventBus.system.posts"),
                map("event_bus_job_scheduler_system_registrations", "org.zennoren.scheduler.eventbus.JobSchedulerEventBus.system.registrations"),
                map("job_scheduler_executions_failed", "org.zennoren.scheduler.JobExecutionEngine.executions.failed"),
                map("job_scheduler_executions_successful", "org.zennoren.scheduler.JobExecutionEngine.executions.successful"),
                map("job_scheduler_executions_denied", "org.zennoren.scheduler.JobExecutionEngine.executions.denied"),
                map("job_scheduler_executions_rescheduled", "org.zennoren.scheduler.JobExecutionEngine.executions.rescheduled"),
                map("job_scheduler_executions_overdue", "org.zennoren.scheduler.JobExecutionEngine.executions.overdue.type.*", "job_definition_type"),
                map("job_scheduler_executions_time", "org.zennoren.scheduler.JobExecutionEngine.executions.time"),
                map("job_worker_free_slots", "org.zennoren.scheduler.worker.JobWorkerPool.free_slots"),
                map("job_worker_system_created", "org.zennoren.scheduler.worker.JobWorkerPool.system.created"),
                map("job_worker_system_running", "org.zennoren.scheduler.worker.JobWorkerPool.system.running"),
                map("job_worker_system_terminated", "org.zennoren.scheduler.worker.JobWorkerPool.system.terminated"),
                map("job_worker_total_slots", "org.zennoren.scheduler.worker.JobWorkerPool.total_slots"),
                map("job_worker_waiting_for_slots", "org.zennoren.scheduler.worker.JobWorkerPool.waiting_for_slots"),
                // Buffer
                map("buffer_size", "org.graylog2.buffers.input.size", ImmutableMap.of("type", "input")),
                map("buffer_size", "org.graylog2.buffers.output.size", ImmutableMap.of("type", "output")),
                map("buffer_size", "org.graylog2.buffers.process.size", ImmutableMap.of("type", "process")),
                map("buffer_usage", "org.graylog2.buffers.input.usage", ImmutableMap.of("type", "input")),
                map("buffer_usage", "org.graylog2.buffers.output.usage", ImmutableMap.of("type", "output")),
                map("buffer_usage", "org.graylog2.buffers.process.usage", ImmutableMap.of("type", "process")),
                map("buffer_incoming_messages", "org.graylog2.shared.buffers.InputBufferImpl.incomingMessages", ImmutableMap.of("type", "input")),
                map("buffer_incoming_messages", "org.graylog2.buffers.OutputBuffer.incomingMessages", ImmutableMap.of("type", "output")),
                map("buffer_incoming_messages", "org.graylog2.shared.buffers.ProcessBuffer.incomingMessages", ImmutableMap.of("type", "process")),
                map("buffer_process_time", "org.graylog2.buffers.processors.OutputBufferProcessor.processTime", ImmutableMap.of("type", "output")),
                map("buffer_process_time", "org.graylog2.shared.buffers.processors.ProcessBufferProcessor.processTime", ImmutableMap.of("type", "process")),
                map("output_buffer_incoming_thread_factory", "org.graylog2.buffers.OutputBuffer.thread-factory.created", ImmutableMap.of("type", "created")),
                map("output_buffer_incoming_thread_factory", "org.graylog2.buffers.OutputBuffer.thread-factory.running", ImmutableMap.of("type", "running")),
                map("output_buffer_incoming_thread_factory", "org.graylog2.buffers.OutputBuffer.thread-factory.terminated", ImmutableMap.of("type", "terminated")),
                map("output_buffer_executor_service_completed", "org.graylog2.buffers.processors.OutputBufferProcessor.executor-service.completed"),
                map("output_buffer_executor_service_duration", "org.graylog2.buffers.processors.OutputBufferProcessor.executor-service.duration"),
                map("output_buffer_executor_service_idle", "org.graylog2.buffers.processors.OutputBufferProcessor.executor-service.idle"),
                map("output_buffer_executor_service_running", "org.graylog2.buffers.processors.OutputBufferProcessor.executor-service.running"),
                map("output_buffer_executor_service_submitted", "org.graylog2.buffers.processors.OutputBufferProcessor.executor-service.submitted"),
                map("buffer_processor_incoming_messages", "org.graylog2.buffers.processors.OutputBufferProcessor.incomingMessages", ImmutableMap.of("type", "output")),
                map("buffer_processor_incoming_messages", "org.graylog2.shared.buffers.processors.ProcessBufferProcessor.incomingMessages", ImmutableMap.of("type", "process")),
                map("process_buffer_filtered_messages", "org.graylog2.shared.buffers.processors.ProcessBufferProcessor.filteredOutMessages"),
                map("process_buffer_outgoing_messages", "org.graylog2.shared.buffers.processors.ProcessBufferProcessor.outgoingMessages"),
                map("process_buffer_decode_time", "org.graylog2.shared.buffers.ProcessBuffer.decodeTime"),
                map("process_buffer_parse_time", "org.graylog2.shared.buffers.ProcessBuffer.parseTime"),
                // filter
                map("filter_execution_time", "org.graylog2.filters.ExtractorFilter.executionTime", ImmutableMap.of("type", "extractor")),
                map("filter_execution_time", "org.graylog2.filters.StaticFieldFilter.executionTime", ImmutableMap.of("type", "static_field")),
                map("filter_execution_time", "org.graylog2.filters.StreamMatcherFilter.executionTime", ImmutableMap.of("type", "stream_matcher")),
                // indexer
                map("indexer_field_type_poller_time", "org.graylog2.indexer.fieldtypes.IndexFieldTypePoller.indexPollTime"),
                map("indexer_message_invalid_timestamps", "org.graylog2.indexer.messages.Messages.invalid-timestamps"),
                map("indexer_search_elasticsearch_ranges", "org.graylog2.indexer.searches.Searches.elasticsearch.ranges"),
                map("indexer_search_elasticsearch_requests", "org.graylog2.indexer.searches.Searches.elasticsearch.requests"),
                map("indexer_search_elasticsearch_searches", "org.graylog2.indexer.searches.Searches.elasticsearch.total-searches"),
                // Output Initialization
                map("output_executor_service_completed", "org.graylog2.initializers.OutputSetupService.executor-service.completed"),
                map("output_executor_service_duration", "org.graylog2.initializers.OutputSetupService.executor-service.duration"),
                map("output_executor_service_idle", "org.graylog2.initializers.OutputSetupService.executor-service.idle"),
                map("output_executor_service_running", "org.graylog2.initializers.OutputSetupService.executor-service.running"),
                map("output_executor_service_submitted", "org.graylog2.initializers.OutputSetupService.executor-service.submitted"),
                // GELF Chunk Aggregator
                map("gelf_chunk_aggregator_complete-messages", "org.graylog2.inputs.codecs.GelfChunkAggregator.complete-messages"),
                map("gelf_chunk_aggregator_duplicate-chunks", "org.graylog2.inputs.codecs.GelfChunkAggregator.duplicate-chunks"),
                map("gelf_chunk_aggregator_expired-chunks", "org.graylog2.inputs.codecs.GelfChunkAggregator.expired-chunks"),
                map("gelf_chunk_aggregator_expired-messages", "org.graylog2.inputs.codecs.GelfChunkAggregator.expired-messages"),
                map("gelf_chunk_aggregator_total-chunks", "org.graylog2.inputs.codecs.GelfChunkAggregator.total-chunks"),
                map("gelf_chunk_aggregator_waiting-messages", "org.graylog2.inputs.codecs.GelfChunkAggregator.waiting-messages"),
                // journal
                map("journal_append.1_sec_rate", "org.graylog2.journal.append.1-sec-rate"),
                map("journal_entries_uncommitted", "org.graylog2.journal.entries-uncommitted"),
                map("journal_oldest_segment", "org.graylog2.journal.oldest-segment"),
                map("journal_read.1_sec_rate", "org.graylog2.journal.read.1-sec-rate"),
                map("journal_segments", "org.graylog2.journal.segments"),
                map("journal_size", "org.graylog2.journal.size"),
                map("journal_size-limit", "org.graylog2.journal.size-limit"),
                map("journal_utilization-ratio", "org.graylog2.journal.utilization-ratio"),
                // json path
                map("json_path_http_request_errors", "org.graylog2.lookup.adapters.HTTPJSONPathDataAdapter.httpRequestErrors"),
                map("json_path_http_request_time", "org.graylog2.lookup.adapters.HTTPJSONPathDataAdapter.httpRequestTime"),
                map("json_path_http_url_errors", "org.graylog2.lookup.adapters.HTTPJSONPathDataAdapter.httpURLErrors"),
                // ElasticSearchOutput
                map("blocking_elasticsearch_output_batch_size", "org.graylog2.outputs.BatchedMessageFilterOutput.batchSize"),
                map("blocking_elasticsearch_output_buffer_flushes", "org.graylog2.outputs.BatchedMessageFilterOutput.bufferFlushes"),
                map("blocking_elasticsearch_output_buffer_flushes_requested", "org.graylog2.outputs.BatchedMessageFilterOutput.bufferFlushesRequested"),
                map("blocking_elasticsearch_output_buffer_flush_failures", "org.graylog2.outputs.BatchedMessageFilterOutput.bufferFlushFailures"),
                map("blocking_elasticsearch_output_process_time", "org.graylog2.outputs.BatchedMessageFilterOutput.processTime"),
                map("elasticsearch_output_failures", "org.graylog2.outputs.ElasticSearchOutput.failures"),
                map("elasticsearch_output_process_time", "org.graylog2.outputs.ElasticSearchOutput.processTime"),
                map("elasticsearch_output_writes", "org.graylog2.outputs.ElasticSearchOutput.writes"),
                map("elasticsearch_output_queue_size", "org.graylog2.periodical.IndexFailuresPeriodical.queueSize"),
                // mongo db auth cache
                map("mongodb_auth_cache_manager_evictions", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.evictions"),
                map("mongodb_auth_cache_manager_hit_rate", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.hit-rate"),
                map("mongodb_auth_cache_manager_hits", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.hits"),
                map("mongodb_auth_cache_manager_load_exceptions", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.load-exceptions"),
                map("mongodb_auth_cache_manager_load_successes", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.load-successes"),
                map("mongodb_auth_cache_manager_miss_rate", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.miss-rate"),
                map("mongodb_auth_cache_manager_misses", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.misses"),
                map("mongodb_auth_cache_manager_requests", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.requests"),
                map("mongodb_auth_cache_manager_total_load_time_ns", "org.graylog2.security.MongoDbAuthorizationCacheManager.cache.total-load-time-ns"),
                // event bus provider
                map("event_bus_provider_executor_service_completed", "org.graylog2.shared.bindings.providers.EventBusProvider.executor-service.completed"),
                map("event_bus_provider_executor_service_duration", "org.graylog2.shared.bindings.providers.EventBusProvider.executor-service.duration"),
                map("event_bus_provider_executor_service_idle", "org.graylog2.shared.bindings.providers.EventBusProvider.executor-service.idle"),
                map("event_bus_provider_executor_service_running", "org.graylog2.shared.bindings.providers.EventBusProvider.executor-service.running"),
                map("event_bus_provider_executor_service_submitted", "org.graylog2.shared.bindings.providers.EventBusProvider.executor-service.submitted"),
                // input buffer
                map("input-buffer-thread-factory", "org.graylog2.shared.buffers.InputBufferImpl.thread-factory.created", ImmutableMap.of("type", "created")),
                map("input-buffer-thread-factory", "org.graylog2.shared.buffers.InputBufferImpl.thread-factory.running", ImmutableMap.of("type", "running")),
                map("input-buffer-thread-factory", "org.graylog2.shared.buffers.InputBufferImpl.thread-factory.terminated", ImmutableMap.of("type", "terminated")),
                // Journalling Message Handler
                map("journal_message_handler_written_bytes", "org.graylog2.shared.buffers.JournallingMessageHandler.written_bytes"),
                // process buffer
                map("process_buffer_thread_factory", "org.graylog2.shared.buffers.ProcessBuffer.thread-factory.created", ImmutableMap.of("type", "created")),
                map("process_buffer_thread_factory", "org.graylog2.shared.buffers.ProcessBuffer.thread-factory.running", ImmutableMap.of("type", "running")),
                map("process_buffer_thread_factory", "org.graylog2.shared.buffers.ProcessBuffer.thread-factory.terminated", ImmutableMap.of("type", "terminated")),
                // raw message encoder handler
                map("buffer_raw_message_encoder_handler_incoming_messages", "org.graylog2.shared.buffers.RawMessageEncoderHandler.incomingMessages"),
                // jersey worker executor
                map("jersey_http_worker_executor_thread", "org.graylog2.shared.initializers.JerseyService.http-worker-executor.completed", ImmutableMap.of("type", "completed")),
                map("jersey_http_worker_executor_thread", "org.graylog2.shared.initializers.JerseyService.http-worker-executor.running", ImmutableMap.of("type", "running")),
                map("jersey_http_worker_executor_thread", "org.graylog2.shared.initializers.JerseyService.http-worker-executor.submitted", ImmutableMap.of("type", "submitted")),
                map("jersey_http_worker_executor_thread", "org.graylog2.shared.initializers.JerseyService.http-worker-executor.idle", ImmutableMap.of("type", "idle")),
                map("jersey_http_worker_duration", "org.graylog2.shared.initializers.JerseyService.http-worker-executor.duration"),
                // input launcher
                map("input_launcher_executor_thread", "org.graylog2.shared.inputs.InputLauncher.executor-service.completed", ImmutableMap.of("type", "completed")),
                map("input_launcher_executor_thread", "org.graylog2.shared.inputs.InputLauncher.executor-service.idle", ImmutableMap.of("type", "idle")),
                map("input_launcher_executor_thread", "org.graylog2.shared.inputs.InputLauncher.executor-service.running", ImmutableMap.of("type", "running")),
                map("input_launcher_executor_thread", "org.graylog2.shared.inputs.InputLauncher.executor-service.submitted", ImmutableMap.of("type", "submitted")),
                map("input_launcher_executor_thread_duration", "org.graylog2.shared.inputs.InputLauncher.executor-service.duration"),
                // Journal Reader
                map("journal_reader_read_blocked", "org.graylog2.shared.journal.JournalReader.readBlocked"),
                map("journal_reader_read_messages", "org.graylog2.shared.journal.JournalReader.readMessages"),
                map("journal_reader_requested_read_count", "org.graylog2.shared.journal.JournalReader.requestedReadCount"),
                // Kafka journal
                map("kafka_journal_last_flush_time", "org.graylog2.shared.journal.KafkaJournal.lastFlushTime"),
                map("kafka_journal_log_end_offset", "org.graylog2.shared.journal.KafkaJournal.logEndOffset"),
                map("kafka_journal_number_of_segments", "org.graylog2.shared.journal.KafkaJournal.numberOfSegments"),
                map("kafka_journal_read_messages", "org.graylog2.shared.journal.KafkaJournal.readMessages"),
                map("kafka_journal_read_time", "org.graylog2.shared.journal.KafkaJournal.readTime"),
                map("kafka_journal_recovery_point", "org.graylog2.shared.journal.KafkaJournal.recoveryPoint"),
                map("kafka_journal_size", "org.graylog2.shared.journal.KafkaJournal.size"),
                map("kafka_journal_uncommitted_messages", "org.graylog2.shared.journal.KafkaJournal.uncommittedMessages"),
                map("kafka_journal_unflushed_messages", "org.graylog2.shared.journal.KafkaJournal.unflushedMessages"),
                map("kafka_journal_write_discarded_messages", "org.graylog2.shared.journal.KafkaJournal.writeDiscardedMessages"),
                map("kafka_journal_write_time", "org.graylog2.shared.journal.KafkaJournal.writeTime"),
                map("kafka_journal_written_messages", "org.graylog2.shared.journal.KafkaJournal.writtenMessages"),
                // system job manager
                map("system_job_manager_executor_thread", "org.graylog2.system.jobs.SystemJobManager.executor-service.completed", ImmutableMap.of("type", "completed")),
                map("system_job_manager_executor_thread", "org.graylog2.system.jobs.SystemJobManager.executor-service.running", ImmutableMap.of("type", "running")),
                map("system_job_manager_executor_thread", "org.graylog2.system.jobs.SystemJobManager.executor-service.submitted", ImmutableMap.of("type", "submitted")),
                map("system_job_manager_executor_duration", "org.graylog2.system.jobs.SystemJobManager.executor-service.duration"),
                map("system_job_manager_executor_scheduled_once", "org.graylog2.system.jobs.SystemJobManager.executor-service.scheduled.once"),
                map("system_job_manager_executor_scheduled_overrun", "org.graylog2.system.jobs.SystemJobManager.executor-service.scheduled.overrun"),
                map("system_job_manager_executor_scheduled_percent-of-period", "org.graylog2.system.jobs.SystemJobManager.executor-service.scheduled.percent-of-period"),
                map("system_job_manager_executor_scheduled_repetitively", "org.graylog2.system.jobs.SystemJobManager.executor-service.scheduled.repetitively"),
                // throughput
                map("input_throughput", "org.graylog2.throughput.input"),
                map("output_throughput", "org.graylog2.throughput.output"),
                // traffic
                map("traffic_decoded", "org.graylog2.traffic.decoded"),
                map("traffic_input", "org.graylog2.traffic.input"),
                map("traffic_output", "org.graylog2.traffic.output"),
                map("traffic_system_output_traffic", "org.graylog2.traffic.system-output-traffic"),
                map("traffic_input_indexed", "org.graylog2.traffic.input-indexed"),
                // graylog-enterprise forwarder
                map("forwarder_grpc_method_invocations", "org.zennoren.plugins.forwarder.grpc.ServerMetricsInterceptor.method.org.graylog.cloud.forwarder.*.invocations", "method"),
                map("forwarder_grpc_method_executionTime", "org.zennoren.plugins.forwarder.grpc.ServerMetricsInterceptor.method.org.graylog.cloud.forwarder.*.executionTime", "method"),
                // auth
                map("auth_actions", "org.zennoren.plugins.cloud.auth.*.success", ImmutableMap.of("success", "true"), "action"),
                map("auth_actions", "org.zennoren.plugins.cloud.auth.*.failure.http.*", ImmutableMap.of("success", "false", "type", "http"), "action", "http_code"),
                map("auth_actions", "org.zennoren.plugins.cloud.auth.*.failure.okta.*", ImmutableMap.of("success", "false", "type", "okta"), "action", "okta_error_code"),
                map("auth_actions", "org.zennoren.plugins.cloud.auth.*.failure.gl.*", ImmutableMap.of("success", "false", "type", "graylog"), "action", "graylog_error_code"),
                // feature flag
                map("feature_flag_state", "org.zennoren.featureflag.state.*.*", "feature", "state"),
                map("feature_flag_used", "org.zennoren.featureflag.used.*", "feature"),
                map("feature_used", "org.zennoren.feature.used.*", "feature"),
                // data lake
                // data lake writer
                map("data_lake_journal_writer_written_messages", "org.zennoren.plugins.datalake.output.DataLakeJournalWriter.written-messages"),
                map("data_lake_journal_writer_written_bytes", "org.zennoren.plugins.datalake.output.DataLakeJournalWriter.written-bytes"),
                map("data_lake_journal_writer_written_failed_write_attempts", "org.zennoren.plugins.datalake.output.DataLakeJournalWriter.failed-write-attempts"),
                // data lake journal
                map("data_lake_journal_last_flush_time", "org.zennoren.plugins.datalake.output.journal.lastFlushTime"),
                map("data_lake_journal_log_end_offset", "org.zennoren.plugins.datalake.output.journal.logEndOffset"),
                map("data_lake_journal_number_of_segments", "org.zennoren.plugins.datalake.output.journal.numberOfSegments"),
                map("data_lake_journal_read_messages", "org.zennoren.plugins.datalake.output.journal.readMessages"),
                map("data_lake_journal_read_time", "org.zennoren.plugins.datalake.output.journal.readTime"),
                map("data_lake_journal_recovery_point", "org.zennoren.plugins.datalake.output.journal.recoveryPoint"),
                map("data_lake_journal_size", "org.zennoren.plugins.datalake.output.journal.size"),
                map("data_lake_journal_uncommitted_messages", "org.zennoren.plugins.datalake.output.journal.uncommittedMessages"),
                map("data_lake_journal_unflushed_messages", "org.zennoren.plugins.datalake.output.journal.unflushedMessages"),
                map("data_lake_journal_write_discarded_messages", "org.zennoren.plugins.datalake.output.journal.writeDiscardedMessages"),
                map("data_lake_journal_write_time", "org.zennoren.plugins.datalake.output.journal.writeTime"),
                map("data_lake_journal_written_messages", "org.zennoren.plugins.datalake.output.journal.writtenMessages"),
                // data lake s3 client
                map("data_lake_s3_client_head_object", "org.zennoren.plugins.datalake.s3client.*.HeadObject", "head_object"),
                map("data_lake_s3_client_get_object", "org.zennoren.plugins.datalake.s3client.*.GetObject", "get_object"),
                map("data_lake_s3_client_put_object", "org.zennoren.plugins.datalake.s3client.*.PutObject", "put_object"),
                map("data_lake_s3_client_delete_object", "org.zennoren.plugins.datalake.s3client.*.DeleteObject", "delete_object"),
                map("data_lake_iceberg_file_io_s3_read", "org.zennoren.iceberg.file.io.s3.read.*", "read"),
                map("data_lake_iceberg_file_io_s3_write", "org.zennoren.iceberg.file.io.s3.write.*", "write"),
                map("data_lake_iceberg_file_io_gcs_read", "org.zennoren.iceberg.file.io.gcs.read.*", "read"),
                map("data_lake_iceberg_file_io_gcs_write", "org.zennoren.iceberg.file.io.gcs.write.*", "write"),
                map("data_lake_iceberg_file_io_local_write", "org.zennoren.iceberg.file.io.local.write"),
                map("data_lake_iceberg_file_io_local_read", "org.zennoren.iceberg.file.io.local.read"),

                // jvm metadata
                map("jvm_memory_heap", "jvm.memory.heap.*", "type"),
                map("jvm_memory_none_heap", "jvm.memory.non-heap.*", "type"),
                map("jvm_gc", "jvm.gc.*.*", "type"),
                map("jvm_threads", "jvm.threads.*", "type"),
        };
    }

    /**
     * Shorthand for entries without fixed labels. The new empty HashMap makes the delegate's copy
     * loop do nothing, so the result carries node plus one placeholder label per wildcard name.
     * With no varargs at all, as in the journal, traffic and throughput entries,
     * wildcardExtractLabels is an empty array. Such a config ends up with node as its only label.
     * The delegate only reads the map, so a new map per call and a shared one would behave alike.
     */
    private MapperConfig map(String metricName, String matchPatten, String... wildcardExtractLabels) {
        return map(metricName, matchPatten, new HashMap<>(), wildcardExtractLabels);
    }

    /**
     * Builds one MapperConfig. Labels go into one map in three passes, so a later pass wins on a
     * shared key: node first, then fixed labels, then wildcard placeholders. Example:
     * map("auth_actions", "org.zennoren.plugins.cloud.auth.*.failure.http.*", {success=false,
     * type=http}, "action", "http_code") gives name gl_auth_actions. Its labels are node=<node
     * id>, success=false, type=http, action=${0} and http_code=${1}. Names pair with placeholders
     * purely by position. The method does not compare their count with the number of '*' in the
     * pattern.
     */
    private MapperConfig map(String metricName, String matchPatten, Map<String, String> additionalLabels, String... wildcardExtractLabels) {
        // A new config per entry, so no state is shared between entries and editing one entry's
        // labels cannot affect another.
        MapperConfig config = new MapperConfig();
        // Every exported name gets the gl_ prefix here, so names in buildMapperConfigs are written
        // without it, and 'buffer_size' is exported as 'gl_buffer_size'. This method does not
        // alter the rest of the string. Dots and hyphens in names such as
        // 'journal_append.1_sec_rate' or 'journal_size-limit' reach the config unchanged.
        config.setName("gl_" + metricName);
        // The glob is stored verbatim. create() later reads it back with getMatch() and compiles
        // it as a regex for the filter, so this one string serves both the glob mapping and the
        // regex filter.
        config.setMatch(matchPatten);
        // A fresh map per config, filled from scratch. Placeholders are told apart by their ${n}
        // text, not by any position in the map, so HashMap's unordered iteration does not affect
        // how segments are assigned.
        final Map<String, String> labelMap = new HashMap<>();
        // extract node label by default
        labelMap.put("node", nodeId.toString());
        // Fixed labels are copied after node, so a fixed label keyed 'node' would replace the node
        // id; no entry in buildMapperConfigs uses that key. The caller's map, often an
        // ImmutableMap, is only read, never stored. Its values are copied into labelMap, so later
        // changes to the caller's map would not reach the config.
        for (String key : additionalLabels.keySet()) {
            labelMap.put(key, additionalLabels.get(key));
        }
        // Counts placeholders from 0, independent of how many fixed labels the entry has. With
        // {type=aggregation} plus "processor_id", for example, processor_id still gets ${0}, the
        // first wildcard segment, not ${1}.
        int i = 0;
        // Iterates the varargs in call order, and that order is the only link between a label name
        // and its wildcard segment. Swapping "rule" and "type" in the Rule.*.* entry would
        // silently swap which segment lands in which label; nothing here or in create() would
        // report it.
        for (String label : wildcardExtractLabels) {
            // The value is the literal text "${" + i + "}", for example ${2} for the third label
            // name. The sample builder fills it with the matching wildcard segment when it maps a
            // metric. A wildcard label that repeats a fixed label's key overwrites that fixed
            // value, since this pass runs last. A name repeated within the varargs keeps only its
            // later placeholder, leaving the earlier segment with no label.
            labelMap.put(label, "${" + i + "}");
            i++;
        }
        // The finished map is handed to the config as is. Nothing in this class keeps a reference
        // to it or modifies it afterwards.
        config.setLabels(labelMap);
        return config;
    }

}
