// Stand-in for the host server's ObjectMapper provider for mongojack: the server that loads the plug-ins is not part of this project.
package org.graylog2.bindings.providers;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.inject.Provider;
import jakarta.inject.Singleton;

import org.mongojack.internal.MongoJackModule;

/** The host's ObjectMapper, copied and configured for mongojack's JacksonDBCollection. */
@Singleton
public class MongoJackObjectMapperProvider implements Provider<ObjectMapper> {
    private final ObjectMapper objectMapper;

    @Inject
    public MongoJackObjectMapperProvider(ObjectMapper objectMapper) {
        this.objectMapper = MongoJackModule.configure(objectMapper.copy());
    }

    @Override
    public ObjectMapper get() {
        return objectMapper;
    }
}
