// Stand-in for the host server's composite aggregation reader for Jest: the server that loads the plug-ins is not part of this project.
package io.searchbox.core.search.aggregation;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A composite aggregation of an Elasticsearch 6 response: its buckets with their composite keys,
 * and the "after_key" that asks for the next page (null when the response has none).
 */
public class CompositeAggregation extends BucketAggregation {
    public static final String TYPE = "composite";

    private final Map<String, Object> afterKey;
    private final List<Entry> buckets = new ArrayList<>();

    public CompositeAggregation(String name, JsonObject composite) {
        super(name, composite);
        this.afterKey = composite.has("after_key") && composite.get("after_key").isJsonObject()
                ? readKey(composite.getAsJsonObject("after_key")) : null;
        if (composite.has("buckets") && composite.get("buckets").isJsonArray()) {
            for (JsonElement bucket : composite.getAsJsonArray("buckets")) {
                final JsonObject bucketObject = bucket.getAsJsonObject();
                buckets.add(new Entry(bucketObject, readKey(bucketObject.getAsJsonObject("key")),
                        bucketObject.has("doc_count") ? bucketObject.get("doc_count").getAsLong() : 0L));
            }
        }
    }

    public Map<String, Object> afterKey() {
        return afterKey;
    }

    @Override
    public List<Entry> getBuckets() {
        return Collections.unmodifiableList(buckets);
    }

    private static Map<String, Object> readKey(JsonObject key) {
        final Map<String, Object> values = new LinkedHashMap<>();
        key.entrySet().forEach(e -> values.put(e.getKey(), readValue(e.getValue())));
        return values;
    }

    private static Object readValue(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            final String text = primitive.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : Double.valueOf(text);
        }
        return primitive.getAsString();
    }

    /** One bucket: its composite key by source name, its document count and its sub-aggregations. */
    public class Entry extends Bucket {
        private final Map<String, Object> key;

        public Entry(JsonObject bucket, Map<String, Object> key, Long count) {
            super(bucket, count);
            this.key = key;
        }

        public Map<String, Object> getKey() {
            return key;
        }
    }
}
