// Stand-in for the host server's set_field pipeline function: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.messages;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

/** set_field(field, value): sets the field of the message to the value. */
public class SetField extends AbstractFunction<Void> {
    public static final String NAME = "set_field";

    private final ParameterDescriptor<String, String> fieldParam = ParameterDescriptor.string("field").description("The field name").build();
    private final ParameterDescriptor<Object, Object> valueParam = ParameterDescriptor.object("value").description("The new value").build();

    @Override
    public Void evaluate(FunctionArgs args, EvaluationContext context) {
        context.currentMessage().addField(fieldParam.required(args, context), valueParam.required(args, context));
        return null;
    }

    @Override
    public FunctionDescriptor<Void> descriptor() {
        return FunctionDescriptor.<Void>builder().name(NAME).returnType(Void.class).params(fieldParam, valueParam)
                .description("Sets a field of the message").build();
    }
}
