// Stand-in for the host server's pipeline function lookup_string_list: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

import java.util.List;

/** Looks a key up in a lookup table and gives its list of strings, or the default. */
public class LookupStringList extends LookupTableFunction<List<String>> {
    public static final String NAME = "lookup_string_list";

    private final ParameterDescriptor<Object, Object> defaultParam = ParameterDescriptor.object("default").optional().build();

    public LookupStringList(LookupTableService lookupTableService) {
        super(lookupTableService);
    }

    @Override
    public List<String> evaluate(FunctionArgs args, EvaluationContext context) {
        final Object key = keyParam.required(args, context);
        if (key == null) {
            return null;
        }
        final LookupResult result = table(args, context).lookup(key);
        if (result == null || result.hasError() || result.stringListValue().isEmpty()) {
            final Object fallback = defaultParam.optional(args, context).orElse(null);
            return fallback instanceof List<?> list ? list.stream().map(String::valueOf).toList() : null;
        }
        return result.stringListValue();
    }

    @Override
    public FunctionDescriptor<List<String>> descriptor() {
        return FunctionDescriptor.<List<String>>builder()
                .name(NAME)
                .returnType((Class<List<String>>) (Class<?>) List.class)
                .params(tableParam, keyParam, defaultParam)
                .description("Looks a key up in a lookup table and gives its list of strings, or the default.")
                .build();
    }
}
