/*
 * Lists the input types known to the injected MessageInputFactory. all() builds a fresh map of
 * type key to InputTypeInfo on every call; types() narrows that map to key and name, and info()
 * looks one key up in it. Nothing is cached, so each call reflects the factory's current contents.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import jakarta.inject.Inject;
import jakarta.ws.rs.NotFoundException;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zennoren.plugins.forwarder.rest.responses.InputTypeInfo;
import org.zennoren.plugins.forwarder.rest.responses.InputTypesSummaryResponse;
import org.zennoren.plugins.forwarder.rest.service.InputTypesService;
import org.graylog2.shared.inputs.MessageInputFactory;

/**
 * The input types the server knows, by type name.
 */
public class InputTypesServiceImpl implements InputTypesService {
    private final MessageInputFactory messageInputFactory;

    @Inject
    public InputTypesServiceImpl(MessageInputFactory messageInputFactory) {
        this.messageInputFactory = messageInputFactory;
    }

    @Override
    public InputTypesSummaryResponse types() {
        // LinkedHashMap keeps the order that all() yields, which itself follows the factory map's
        // iteration order.
        final Map<String, String> types = new LinkedHashMap<>();
        all().forEach((type, info) -> types.put(type, info.name()));
        return InputTypesSummaryResponse.create(types);
    }

    @Override
    public Map<String, InputTypeInfo> all() {
        final Map<String, InputTypeInfo> all = new LinkedHashMap<>();
        messageInputFactory.getAvailableInputs().forEach((type, description) ->
                all.put(type, InputTypeInfo.create(type, description.getName())));
        return all;
    }

    @Override
    public InputTypeInfo info(String type) {
        final InputTypeInfo info = all().get(type);
        // An unknown type, or null, ends in a JAX-RS NotFoundException, which reaches clients as
        // HTTP 404.
        if (info == null) {
            throw new NotFoundException("Unknown input type <" + type + ">.");
        }
        return info;
    }
}
