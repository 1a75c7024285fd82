/*
 * Decides whether a Sigma rule can match by comparing the product named in its log source with the
 * distinct event source product values in the security events collection. canMatch takes the
 * product from the parsed rule and consults the known set only when a product is named. products()
 * reloads that set when it was never loaded or is older than the refresh interval. The set and its
 * load time are shared state, read and replaced only inside the synchronized method.
 */
package org.zennoren.plugins.securityapp.mitre.service;

import com.mongodb.client.MongoCollection;

import jakarta.inject.Inject;
import jakarta.inject.Named;
import jakarta.inject.Singleton;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.bson.Document;
import org.zennoren.plugins.securityapp.SecurityAppConfiguration;
import org.zennoren.plugins.securityapp.events.model.DBSecurityEventService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.detection.LogSource;
import org.zennoren.plugins.securityapp.sigma.rules.detection.SigmaDetectionRule;
import org.graylog2.database.MongoConnection;

/**
 * Keeps the event source products of the stored security events (their "event_source_product"
 * field), read again once the refresh interval (a setting, in seconds) has passed. Products compare
 * without regard to case.
 */
@Singleton
public class EventSourceProductCacheImpl implements EventSourceProductCache {
    /**
     * Path to the product field inside the nested event document, used by the distinct query.
     */
    static final String PRODUCT_FIELD = DBSecurityEventService.NESTED_EVENT_PREFIX + "fields.event_source_product";

    private final MongoCollection<Document> securityEvents;
    private final Duration refreshInterval;
    private final Clock clock;
    private Set<String> products = Set.of();
    /**
     * Null until the first load, which makes the first call to products() read from the
     * collection.
     */
    private Instant loadedAt;

    @Inject
    public EventSourceProductCacheImpl(MongoConnection mongoConnection,
                                       @Named(SecurityAppConfiguration.EVENT_SOURCE_PRODUCT_CACHE_REFRESH) int refreshSeconds) {
        this(mongoConnection.getMongoDatabase().getCollection(DBSecurityEventService.COLLECTION_NAME),
                Duration.ofSeconds(refreshSeconds), Clock.systemUTC());
    }

    /**
     * Takes the collection, interval and clock directly, so the refresh timing can be driven by a
     * fixed clock.
     */
    EventSourceProductCacheImpl(MongoCollection<Document> securityEvents, Duration refreshInterval, Clock clock) {
        this.securityEvents = securityEvents;
        this.refreshInterval = refreshInterval;
        this.clock = clock;
    }

    @Override
    public boolean canMatch(SigmaRuleDto rule) {
        final String product = product(rule.parsedRule());
        if (product == null || product.isBlank()) {
            return true;
        }
        final Set<String> known = products();
        // An empty set means no product has been seen, and then every rule passes; otherwise the
        // rule's product is lowercased to match the stored lowercase values.
        return known.isEmpty() || known.contains(product.toLowerCase(Locale.ROOT));
    }

    private static String product(SigmaRule rule) {
        if (rule instanceof SigmaDetectionRule detectionRule) {
            final LogSource logSource = detectionRule.logSource();
            return logSource == null ? null : logSource.product();
        }
        return null;
    }

    private synchronized Set<String> products() {
        final Instant now = clock.instant();
        // Reloads when nothing was loaded yet or when now is at or past loadedAt plus the
        // interval. With a 60 second interval and a load at time t, a call at t+60s reloads and a
        // call at t+59s does not.
        if (loadedAt == null || !now.isBefore(loadedAt.plus(refreshInterval))) {
            final Set<String> loaded = new HashSet<>();
            securityEvents.distinct(PRODUCT_FIELD, String.class)
                    .forEach(value -> loaded.add(value.toLowerCase(Locale.ROOT)));
            // An immutable copy replaces the old set as a whole, so a set handed out earlier never
            // changes under its caller.
            products = Set.copyOf(loaded);
            loadedAt = now;
        }
        return products;
    }
}
