/*
 * Holds one Jackson ObjectMapper for license data, built once when the class loads and returned by
 * get. Dates and durations are written as text rather than numbers, parsed dates keep their own
 * offset instead of being moved to the context zone, property names are snake_case, and Optional,
 * Joda and java.time types are supported. Every caller gets the same instance, so reconfiguring it
 * changes behaviour for all of them.
 */
package org.zennoren.plugins.license.api;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

public class LicenseObjectMapper {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
            .disable(SerializationFeature.WRITE_DURATIONS_AS_TIMESTAMPS)
            .setPropertyNamingStrategy(new PropertyNamingStrategies.SnakeCaseStrategy())
            .registerModule(new Jdk8Module())
            .registerModule(new JodaModule())
            .registerModule(new JavaTimeModule());

    /**
     * Returns the central {@link ObjectMapper} instance.
     *
     * @return the central {@link ObjectMapper} instance
     */
    public static ObjectMapper get() {
        return OBJECT_MAPPER;
    }
}
