/*
 * Counts security events by MITRE category in OpenSearch 2, only for streams the caller may read.
 * It first asks the cluster which numbered sigma rule tag fields the target indices map, then
 * sends one search of size 0 filtered by time range, streams and optional query strings. That
 * search carries one terms aggregation per tag field and a filter aggregation for untagged events,
 * and the buckets are summed by category with the prefix stripped.
 */
package org.zennoren.plugins.enterprise.os2.securityapp;

import jakarta.inject.Inject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.subject.Subject;
import org.graylog2.plugin.Tools;
import org.graylog2.plugin.indexer.searches.timeranges.TimeRange;
import org.graylog2.shared.security.RestPermissions;
import org.joda.time.DateTimeZone;
import org.zennoren.events.search.EventsSearchParameters;
import org.zennoren.plugins.securityapp.events.SecurityEventsTechniquesHistogramAdapter;
import org.zennoren.shaded.opensearch2.org.opensearch.action.fieldcaps.FieldCapabilitiesRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.fieldcaps.FieldCapabilitiesResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.action.search.SearchRequest;
import org.zennoren.shaded.opensearch2.org.opensearch.action.search.SearchResponse;
import org.zennoren.shaded.opensearch2.org.opensearch.action.support.IndicesOptions;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.BoolQueryBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilder;
import org.zennoren.shaded.opensearch2.org.opensearch.index.query.QueryBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.search.aggregations.AggregationBuilders;
import org.zennoren.shaded.opensearch2.org.opensearch.search.aggregations.bucket.filter.Filter;
import org.zennoren.shaded.opensearch2.org.opensearch.search.aggregations.bucket.terms.IncludeExclude;
import org.zennoren.shaded.opensearch2.org.opensearch.search.aggregations.bucket.terms.Terms;
import org.zennoren.shaded.opensearch2.org.opensearch.search.builder.SearchSourceBuilder;
import org.zennoren.storage.opensearch2.OpenSearchClient;

/**
 * Counts security events per MITRE category in OpenSearch 2. The categories are the values of the
 * event fields sigma_rule_tag_N that start with "attack.", without that prefix; events with none
 * count as "Other", as in the stored security events' histogram.
 */
public class SecurityEventsTechniquesHistogramAdapterOS2 implements SecurityEventsTechniquesHistogramAdapter {
    /**
     * Wildcard for the field capabilities request; it also matches names such as
     * fields.sigma_rule_tag_1.keyword, which TAG_FIELD then drops.
     */
    static final String TAG_FIELDS = "fields.sigma_rule_tag_*";
    /**
     * Serves both as the filter aggregation's name and as the histogram key for events without a
     * category.
     */
    static final String OTHER = "Other";
    private static final Pattern TAG_FIELD = Pattern.compile("^fields\\.sigma_rule_tag_\\d+$");
    private static final String ATTACK_PREFIX = "attack.";
    // More than the MITRE ATT&CK enterprise matrix has tactics, techniques and sub-techniques.
    private static final int MAX_CATEGORIES = 5000;
    // Indices from the lookup may be gone or closed by the time of the search.
    private static final IndicesOptions INDICES_OPTIONS = IndicesOptions.lenientExpandOpen();

    private final OpenSearchClient client;

    @Inject
    public SecurityEventsTechniquesHistogramAdapterOS2(OpenSearchClient client) {
        this.client = client;
    }

    @Override
    public Map<String, Long> techniquesHistogram(Set<String> indices, Set<String> streams, String filter,
                                                 EventsSearchParameters parameters, Subject subject) {
        // Keeps only streams whose STREAMS_READ permission, joined to the stream id by a colon,
        // the subject holds; sorting keeps the terms query stable.
        final List<String> permittedStreams = streams.stream()
                .filter(stream -> subject.isPermitted(String.join(":", RestPermissions.STREAMS_READ, stream)))
                .sorted()
                .toList();
        // Without indices a search would run over every index of the cluster.
        if (indices.isEmpty() || permittedStreams.isEmpty()) {
            // An empty map, not an error, when there is nothing the caller may search.
            return Map.of();
        }
        final String[] indexNames = indices.stream().sorted().toArray(String[]::new);
        // Only fields some index maps get an aggregation; if none do, tagFields is empty and every
        // matching event lands in Other.
        final List<String> tagFields = tagFields(indexNames);

        final SearchSourceBuilder source = new SearchSourceBuilder()
                .query(query(permittedStreams, filter, parameters))
                .size(0)
                .trackTotalHits(true);
        // Each aggregation is named after its field, which is how the loop below fetches it back;
        // the include pattern keeps only terms starting with attack., up to MAX_CATEGORIES buckets
        // per field.
        tagFields.forEach(field -> source.aggregation(AggregationBuilders.terms(field)
                .field(field)
                .includeExclude(new IncludeExclude("attack\\..*", null))
                .size(MAX_CATEGORIES)));
        source.aggregation(AggregationBuilders.filter(OTHER, withoutTags(tagFields)));

        final SearchRequest request = new SearchRequest(indexNames).source(source).indicesOptions(INDICES_OPTIONS);
        final SearchResponse response = client.execute((c, options) -> c.search(request, options));

        // An event holding one category in several tag fields counts once for each of them.
        final Map<String, Long> histogram = new LinkedHashMap<>();
        for (String field : tagFields) {
            final Terms terms = response.getAggregations().get(field);
            // Example: attack.t1059 with 4 events under tag_1 and 2 under tag_2 merges into t1059
            // = 6; LinkedHashMap keeps first-seen order, fields in name order and buckets by
            // descending count.
            terms.getBuckets().forEach(bucket -> histogram.merge(
                    StringUtils.removeStart(bucket.getKeyAsString(), ATTACK_PREFIX), bucket.getDocCount(), Long::sum));
        }
        final Filter other = response.getAggregations().get(OTHER);
        // Other is added only when some event lacks a category, so the map holds no zero entry.
        if (other.getDocCount() > 0) {
            histogram.merge(OTHER, other.getDocCount(), Long::sum);
        }
        return histogram;
    }

    /** The sigma rule tag fields that the indices map, in name order. */
    private List<String> tagFields(String[] indexNames) {
        final FieldCapabilitiesRequest request = new FieldCapabilitiesRequest()
                .indices(indexNames)
                .fields(TAG_FIELDS)
                .indicesOptions(INDICES_OPTIONS);
        final FieldCapabilitiesResponse response = client.execute((c, options) -> c.fieldCaps(request, options));
        // Example: mapped fields.sigma_rule_tag_2, fields.sigma_rule_tag_10 and
        // fields.sigma_rule_tag_1.keyword give tag_10 then tag_2, sorted as strings so 10 precedes
        // 2.
        return response.get().keySet().stream()
                .filter(field -> TAG_FIELD.matcher(field).matches())
                .sorted()
                .toList();
    }

    private static QueryBuilder query(List<String> streams, String filter, EventsSearchParameters parameters) {
        final TimeRange timerange = parameters.timerange();
        // Both ends of the time range are inclusive and converted to UTC before formatting; every
        // clause is a filter, so it restricts without scoring.
        final BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("timestamp")
                        .gte(Tools.buildElasticSearchTimeFormat(timerange.getFrom().withZone(DateTimeZone.UTC)))
                        .lte(Tools.buildElasticSearchTimeFormat(timerange.getTo().withZone(DateTimeZone.UTC))))
                .filter(QueryBuilders.termsQuery("streams", streams));
        // StringUtils.isBlank treats null, empty and whitespace-only alike, so any of them adds no
        // clause.
        if (!StringUtils.isBlank(parameters.query())) {
            query.filter(QueryBuilders.queryStringQuery(parameters.query()));
        }
        if (!StringUtils.isBlank(filter)) {
            query.filter(QueryBuilders.queryStringQuery(filter));
        }
        return query;
    }

    /** The events none of whose tag fields holds a MITRE category. */
    private static QueryBuilder withoutTags(List<String> tagFields) {
        // With no tag fields no event can hold a category, so Other counts every event the main
        // query matches.
        if (tagFields.isEmpty()) {
            return QueryBuilders.matchAllQuery();
        }
        // One prefix query per field, with at least one required; mustNot around it leaves events
        // where no tag field starts with attack.
        final BoolQueryBuilder anyTag = QueryBuilders.boolQuery().minimumShouldMatch(1);
        tagFields.forEach(field -> anyTag.should(QueryBuilders.prefixQuery(field, ATTACK_PREFIX)));
        return QueryBuilders.boolQuery().mustNot(anyTag);
    }
}
