/*
 * Pipeline rule function that answers whether the message being processed arrived on a given
 * forwarder input. The input is given either by id or by name. An id is compared directly with the
 * message's source input id. A name is first resolved to an id by ForwarderInputService, and an id
 * wins when both are given. descriptor() exposes the two optional string parameters built in the
 * constructor and enables the function in the rule builder.
 */
package org.zennoren.plugins.pipelineprocessor.functions;

import com.google.common.collect.ImmutableList;

import jakarta.inject.Inject;

import java.util.Optional;

import org.zennoren.plugins.forwarder.rest.service.ForwarderInputService;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.pipelineprocessor.rulebuilder.RuleBuilderFunctionGroup;

public class FromForwarderInput extends AbstractFunction<Boolean> {

    public static final String NAME = "from_forwarder_input";
    public static final String ID_ARG = "id";
    public static final String NAME_ARG = "name";

    private final ParameterDescriptor<String, String> idParam;
    private final ParameterDescriptor<String, String> nameParam;
    private final ForwarderInputService forwarderInputService;

    @Inject
    public FromForwarderInput(ForwarderInputService forwarderInputService) {
        this.forwarderInputService = forwarderInputService;
        idParam = ParameterDescriptor.string(ID_ARG)
                .optional()
                .description("The input's ID")
                .build();
        nameParam = ParameterDescriptor.string(NAME_ARG)
                .optional()
                .description("The input's name")
                .build();
    }

    @Override
    public Boolean evaluate(FunctionArgs args, EvaluationContext context) {
        final String messageInputId = context.currentMessage().getSourceInputId();
        // A missing id argument becomes the empty string, which sends evaluation to the name
        // lookup; an id given as an empty string is treated the same way.
        String id = idParam.optional(args, context).orElse("");
        final boolean matches;
        if (id.isEmpty()) {
            // Example: a name that ForwarderInputService resolves to id "a1" matches only messages
            // whose source input id is "a1". A name the service cannot resolve gives false rather
            // than an error.
            final String title = nameParam.optional(args, context).orElse("");
            final Optional<String> idByTitle = forwarderInputService.getIdByTitle(title);
            if (idByTitle.isPresent()) {
                matches = idByTitle.get().equals(messageInputId);
            } else {
                matches = false;
            }
        } else {
            matches = id.equals(messageInputId);
        }
        return matches;
    }

    @Override
    public FunctionDescriptor<Boolean> descriptor() {
        return FunctionDescriptor.<Boolean>builder()
                .name(NAME)
                .returnType(Boolean.class)
                .params(ImmutableList.of(idParam, nameParam))
                .description("Checks if a message arrived on a given forwarder input")
                .ruleBuilderEnabled()
                .ruleBuilderName("Check source input")
                .ruleBuilderTitle("Check if message arrived on forwarder input<#if name??> '${name}'</#if><#if id??> '${id}'</#if>")
                .ruleBuilderFunctionGroup(RuleBuilderFunctionGroup.BOOLEAN)
                .build();
    }
}
