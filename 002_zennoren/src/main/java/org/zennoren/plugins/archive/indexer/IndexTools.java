/*
 * Sends JSON requests straight to the search server's REST API over java.net.http and parses the
 * replies with Jackson. Counting, scrolling and both histograms build their bodies around the same
 * query, which matches everything or filters on the given stream ids, and they address the indices
 * as one sorted, URL-encoded comma list. Every call goes through request, which adds basic auth
 * from the host URI and turns error replies into exceptions. A scroll holds a server-side context
 * that is cleared when the scroll ends, whether it finished, was stopped or failed.
 */
package org.zennoren.plugins.archive.indexer;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nullable;

import org.graylog2.configuration.ElasticsearchConfiguration;
import org.graylog2.indexer.BatchSizeTooLargeException;
import org.graylog2.indexer.ParentCircuitBreakingException;
import org.graylog2.indexer.indexset.IndexSet;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The search server calls archiving needs: counting and reading all documents of indices
 * (optionally only those of some streams) and the per-bucket source and stream counts that go into
 * an archive's metadata. It talks to the first configured search server over its REST API.
 */
public class IndexTools {
    private static final Logger LOG = LoggerFactory.getLogger(IndexTools.class);
    /**
     * How long the server keeps the scroll context between two batch requests; each follow-up
     * request renews it.
     */
    private static final String SCROLL_KEEP_ALIVE = "1m";
    private static final String FIELD_TIMESTAMP = "timestamp";
    private static final String FIELD_SOURCE = "source";
    private static final String FIELD_STREAMS = "streams";
    /**
     * Upper limit on the distinct source or stream values returned for each histogram bucket.
     */
    private static final int MAX_TERMS = 10000;

    private final URI searchServer;
    private final ObjectMapper objectMapper;
    private final HttpClient httpClient;

    @Inject
    public IndexTools(ElasticsearchConfiguration elasticsearchConfiguration, ObjectMapper objectMapper) {
        // Only the first configured host is used; requests are never spread over the others.
        this.searchServer = elasticsearchConfiguration.getHosts().getFirst();
        this.objectMapper = objectMapper;
        // HTTP/1.1 with a 10-second connect timeout; each request also carries its own one-minute
        // timeout.
        this.httpClient = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Receives one batch of documents; returning false stops the scroll.
     */
    @FunctionalInterface
    public interface DocumentsConsumer {
        boolean accept(Collection<IndexDocument> documents) throws IOException;
    }

    public long countDocuments(Set<String> indices, Optional<Set<String>> includedStreams) {
        final ObjectNode body = objectMapper.createObjectNode();
        body.set("query", query(includedStreams));
        // A reply without a count field reads as 0.
        return request("POST", "/" + indexList(indices) + "/_count", body).path("count").asLong();
    }

    /**
     * Reads every matching document in batches of batchSize and hands each batch to the consumer.
     * With parallelism above 1 only the given slice of the parallelism slices is read. Returns the
     * number of hits the search server reported for the scroll.
     */
    public long scrollIndices(Set<String> indices,
                              Optional<Set<String>> includedStreams,
                              int batchSize,
                              DocumentsConsumer consumer,
                              int parallelism,
                              @Nullable Integer slice) {
        final ObjectNode body = objectMapper.createObjectNode();
        // Sorting by _doc asks for index order, the cheapest order for a scroll, and
        // track_total_hits makes the reported total exact rather than capped.
        body.put("size", batchSize);
        body.put("track_total_hits", true);
        body.putArray("sort").add("_doc");
        body.set("query", query(includedStreams));
        // Slicing splits the scroll into parallelism disjoint parts. Example: parallelism 4 with
        // slice 2 adds {"id":2,"max":4}. With a null slice the whole match set is read, even when
        // parallelism is above 1.
        if (parallelism > 1 && slice != null) {
            body.putObject("slice").put("id", slice).put("max", parallelism);
        }
        JsonNode response = request("POST", "/" + indexList(indices) + "/_search?scroll=" + SCROLL_KEEP_ALIVE, body);
        // The total comes from the first reply only, so it is returned even when the consumer
        // stops early.
        final long totalHits = totalHits(response.path("hits").path("total"));
        String scrollId = response.path("_scroll_id").asText(null);
        try {
            while (true) {
                final JsonNode hits = response.path("hits").path("hits");
                // An empty page means the scroll has run out of documents.
                if (!hits.isArray() || hits.isEmpty()) {
                    break;
                }
                final List<IndexDocument> documents = new ArrayList<>(hits.size());
                for (JsonNode hit : hits) {
                    // Only each hit's _source becomes a document; the hit's index name and id are
                    // dropped.
                    documents.add(new IndexDocument(objectMapper.convertValue(hit.path("_source"), Map.class)));
                }
                if (!consumer.accept(documents)) {
                    LOG.debug("Scroll over indices {} stopped by its consumer", indices);
                    break;
                }
                final ObjectNode next = objectMapper.createObjectNode();
                next.put("scroll", SCROLL_KEEP_ALIVE);
                next.put("scroll_id", scrollId);
                response = request("POST", "/_search/scroll", next);
                // Keeps the previous id when a reply carries none, so the next request and the
                // final clear still have one.
                scrollId = response.path("_scroll_id").asText(scrollId);
            }
        } catch (IOException e) {
            // The consumer's IOException leaves as an unchecked exception; exceptions thrown by
            // request pass through unchanged.
            throw new UncheckedIOException(e);
        } finally {
            // Runs on every exit, normal or exceptional, so the server releases the scroll
            // context.
            clearScroll(scrollId);
        }
        return totalHits;
    }

    public Map<DateTime, Map<String, Long>> sourceHistogram(Set<String> indices, Optional<Set<String>> includedStreams, long bucketSizeMillis) {
        return histogram(indices, includedStreams, bucketSizeMillis, FIELD_SOURCE);
    }

    public Map<DateTime, Map<String, Long>> streamHistogram(Set<String> indices, Optional<Set<String>> includedStreams, long bucketSizeMillis) {
        return histogram(indices, includedStreams, bucketSizeMillis, FIELD_STREAMS);
    }

    /**
     * The name an archived index is restored under: the index name behind the prefix of the index
     * set that holds restored archives.
     */
    public String restoredIndexName(String indexName, IndexSet indexSet) {
        return indexSet.getIndexPrefix() + "-" + indexName;
    }

    private Map<DateTime, Map<String, Long>> histogram(Set<String> indices, Optional<Set<String>> includedStreams, long bucketSizeMillis, String field) {
        final ObjectNode body = objectMapper.createObjectNode();
        // Size 0 returns no hits, only the aggregation.
        body.put("size", 0);
        body.set("query", query(includedStreams));
        final ObjectNode histogram = body.putObject("aggs").putObject("histogram");
        // Example: a bucketSizeMillis of 3600000 gives the fixed_interval "3600000ms", which is
        // one-hour buckets; min_doc_count 1 leaves empty buckets out of the result.
        histogram.putObject("date_histogram")
                .put("field", FIELD_TIMESTAMP)
                .put("fixed_interval", bucketSizeMillis + "ms")
                .put("min_doc_count", 1);
        histogram.putObject("aggs").putObject("values").putObject("terms")
                .put("field", field)
                .put("size", MAX_TERMS);

        final JsonNode response = request("POST", "/" + indexList(indices) + "/_search", body);
        final ImmutableMap.Builder<DateTime, Map<String, Long>> result = ImmutableMap.builder();
        for (JsonNode bucket : response.path("aggregations").path("histogram").path("buckets")) {
            final ImmutableMap.Builder<String, Long> counts = ImmutableMap.builder();
            for (JsonNode value : bucket.path("values").path("buckets")) {
                counts.put(value.path("key").asText(), value.path("doc_count").asLong());
            }
            // Bucket keys are the epoch milliseconds of each bucket's start, turned into UTC
            // DateTimes; buildKeepingLast keeps the last entry for a duplicate key instead of
            // throwing.
            result.put(new DateTime(bucket.path("key").asLong(), DateTimeZone.UTC), counts.buildKeepingLast());
        }
        return result.buildKeepingLast();
    }

    private JsonNode query(Optional<Set<String>> includedStreams) {
        final ObjectNode query = objectMapper.createObjectNode();
        // An empty Optional, not an empty set, is what means no stream restriction.
        if (includedStreams.isEmpty()) {
            query.putObject("match_all");
            return query;
        }
        final ArrayNode streams = query.putObject("bool").putArray("filter").addObject()
                .putObject("terms").putArray(FIELD_STREAMS);
        // Stream ids are added in sorted order, so the same set always produces the same request
        // body.
        new TreeSet<>(includedStreams.get()).forEach(streams::add);
        return query;
    }

    private static String indexList(Set<String> indices) {
        // Example: the indices {"b","a"} are joined as "a,b" and sent encoded as "a%2Cb".
        return URLEncoder.encode(String.join(",", new TreeSet<>(indices)), StandardCharsets.UTF_8);
    }

    private static long totalHits(JsonNode total) {
        // Accepts the total both as an object holding a value field and as a plain number.
        return total.isObject() ? total.path("value").asLong() : total.asLong();
    }

    private void clearScroll(@Nullable String scrollId) {
        // Nothing to clear when the first reply held no scroll id.
        if (scrollId == null) {
            return;
        }
        try {
            final ObjectNode body = objectMapper.createObjectNode();
            body.putArray("scroll_id").add(scrollId);
            request("DELETE", "/_search/scroll", body);
        } catch (RuntimeException e) {
            LOG.debug("Could not clear scroll", e);
        }
    }

    /**
     * A request the search server rejects for a tripped circuit breaker or a too large request
     * throws the exception that makes archiving retry with a smaller batch.
     */
    private JsonNode request(String method, String path, JsonNode body) {
        try {
            final HttpRequest.Builder request = HttpRequest.newBuilder(searchServer.resolve(path))
                    .timeout(Duration.ofMinutes(1))
                    .header("Content-Type", "application/json")
                    .method(method, HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(body)));
            // Credentials in the host URI, given as user:password, are sent in Base64 as a Basic
            // Authorization header.
            if (searchServer.getUserInfo() != null) {
                request.header("Authorization", "Basic " + Base64.getEncoder()
                        .encodeToString(searchServer.getUserInfo().getBytes(StandardCharsets.UTF_8)));
            }
            final HttpResponse<byte[]> response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
            // An empty body reads as an empty object, so the path lookups below return missing
            // nodes instead of failing.
            final JsonNode json = response.body().length == 0 ? objectMapper.createObjectNode() : objectMapper.readTree(response.body());
            if (response.statusCode() >= 400) {
                // The message uses the server's error reason, or the error type when the reply
                // gives no reason.
                final String errorType = json.path("error").path("type").asText("");
                final String message = "Search server request " + method + " " + path + " failed with status "
                        + response.statusCode() + ": " + json.path("error").path("reason").asText(errorType);
                // The circuit-breaker check comes before the status check, so a circuit-breaker
                // reply throws ParentCircuitBreakingException whatever its status. Other 413
                // replies throw BatchSizeTooLargeException, and all remaining errors throw
                // IllegalStateException.
                if (errorType.equals("circuit_breaking_exception")) {
                    throw new ParentCircuitBreakingException(message);
                }
                if (response.statusCode() == 413) {
                    throw new BatchSizeTooLargeException(message);
                }
                throw new IllegalStateException(message);
            }
            return json;
        } catch (IOException e) {
            throw new UncheckedIOException("Search server request " + method + " " + path + " failed", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted during search server request " + method + " " + path, e);
        }
    }
}
