// Stand-in for the host server's pipeline function lookup: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

import java.util.Map;

/** Looks a key up in a lookup table and gives its map of values, or the default. */
public class Lookup extends LookupTableFunction<Map<Object, Object>> {
    public static final String NAME = "lookup";

    private final ParameterDescriptor<Object, Object> defaultParam = ParameterDescriptor.object("default").optional().build();

    public Lookup(LookupTableService lookupTableService) {
        super(lookupTableService);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Map<Object, Object> evaluate(FunctionArgs args, EvaluationContext context) {
        final Object key = keyParam.required(args, context);
        if (key == null) {
            return null;
        }
        final LookupResult result = table(args, context).lookup(key);
        if (result == null || result.hasError() || result.multiValue() == null || result.multiValue().isEmpty()) {
            final Object fallback = defaultParam.optional(args, context).orElse(null);
            return fallback instanceof Map<?, ?> map ? (Map<Object, Object>) map : null;
        }
        return result.multiValue();
    }

    @Override
    public FunctionDescriptor<Map<Object, Object>> descriptor() {
        return FunctionDescriptor.<Map<Object, Object>>builder()
                .name(NAME)
                .returnType((Class<Map<Object, Object>>) (Class<?>) Map.class)
                .params(tableParam, keyParam, defaultParam)
                .description("Looks a key up in a lookup table and gives its map of values, or the default.")
                .build();
    }
}
