// Stand-in for the host server's pipeline function lookup_value: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;


/** Looks a key up in a lookup table and gives its single value, or the default. */
public class LookupValue extends LookupTableFunction<Object> {
    public static final String NAME = "lookup_value";

    private final ParameterDescriptor<Object, Object> defaultParam = ParameterDescriptor.object("default").optional().build();

    public LookupValue(LookupTableService lookupTableService) {
        super(lookupTableService);
    }

    @Override
    public Object evaluate(FunctionArgs args, EvaluationContext context) {
        final Object key = keyParam.required(args, context);
        if (key == null) {
            return null;
        }
        final LookupResult result = table(args, context).lookup(key);
        if (result == null || result.hasError() || result.singleValue() == null) {
            return defaultParam.optional(args, context).orElse(null);
        }
        return result.singleValue();
    }

    @Override
    public FunctionDescriptor<Object> descriptor() {
        return FunctionDescriptor.<Object>builder()
                .name(NAME)
                .returnType(Object.class)
                .params(tableParam, keyParam, defaultParam)
                .description("Looks a key up in a lookup table and gives its single value, or the default.")
                .build();
    }
}
