// Stand-in for the host server's has_field pipeline function: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.messages;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

/** has_field(field): whether the message has the field. */
public class HasField extends AbstractFunction<Boolean> {
    public static final String NAME = "has_field";

    private final ParameterDescriptor<String, String> fieldParam = ParameterDescriptor.string("field").description("The field name").build();

    @Override
    public Boolean evaluate(FunctionArgs args, EvaluationContext context) {
        return context.currentMessage().hasField(fieldParam.required(args, context));
    }

    @Override
    public FunctionDescriptor<Boolean> descriptor() {
        return FunctionDescriptor.<Boolean>builder().name(NAME).returnType(Boolean.class).params(fieldParam)
                .description("Whether the message has the field").build();
    }
}
