/*
 * Hides password values in a forwarder input's configuration from callers without edit permission
 * on that input. It reuses the configuration masking inherited from AbstractInputsResource, which
 * is built from the input types MessageInputFactory makes available. It finds the input's
 * description by its type to learn which fields to mask.
 */
package org.zennoren.plugins.forwarder.rest.service.impl;

import jakarta.inject.Inject;

import java.util.Map;
import java.util.function.BiFunction;

import org.zennoren.plugins.forwarder.db.model.ForwarderInputDto;
import org.graylog2.rest.resources.system.inputs.AbstractInputsResource;
import org.graylog2.shared.inputs.InputDescription;
import org.graylog2.shared.inputs.MessageInputFactory;

public class ForwarderInputMasking extends AbstractInputsResource {
    private final MessageInputFactory messageInputFactory;

    @Inject
    public ForwarderInputMasking(final MessageInputFactory messageInputFactory) {
        super(messageInputFactory.getAvailableInputs());
        this.messageInputFactory = messageInputFactory;
    }

    public ForwarderInputDto maskPasswords(ForwarderInputDto forwarderInputDto,
                                           BiFunction<String, String, Boolean> isPermitted) {
        // Users allowed to edit the input see the configuration unmasked
        if (isPermitted.apply("forwarderinputs:edit", forwarderInputDto.id())) {
            return forwarderInputDto;
        }

        // The description's configuration request supplies the field definitions that decide which
        // configuration values are masked.
        final InputDescription inputDescription = messageInputFactory.getAvailableInputs()
                .get(forwarderInputDto.type());

        final Map<String, Object> effectiveConfiguration = maskPasswordsInConfiguration(forwarderInputDto.configuration(),
                inputDescription.getConfigurationRequest());

        // A new DTO is built with only the configuration replaced.
        return forwarderInputDto.toBuilder().configuration(effectiveConfiguration).build();
    }
}
