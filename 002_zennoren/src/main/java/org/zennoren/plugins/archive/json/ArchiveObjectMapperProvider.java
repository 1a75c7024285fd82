/*
 * Supplies one shared Jackson ObjectMapper for archive data. It is configured once in the
 * constructor to write dates as text rather than numeric timestamps and to handle Joda time, Guava
 * collections and JDK 8 types such as Optional. Every get call returns that same instance.
 */
package org.zennoren.plugins.archive.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;

import jakarta.inject.Provider;

public class ArchiveObjectMapperProvider implements Provider<ObjectMapper> {
    private final ObjectMapper objectMapper;

    public ArchiveObjectMapperProvider() {
        objectMapper = new ObjectMapper()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .registerModule(new JodaModule())
                .registerModule(new GuavaModule())
                .registerModule(new Jdk8Module());
    }

    @Override
    public ObjectMapper get() {
        return objectMapper;
    }
}
