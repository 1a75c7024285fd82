// Stand-in for the host server's pipeline function lookup_set_string_list: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

import java.util.List;

/** Sets the list of strings of a key in a lookup table and gives the list stored. */
public class LookupSetStringList extends LookupTableFunction<Object> {
    public static final String NAME = "lookup_set_string_list";

    private final ParameterDescriptor<Object, Object> valueParam = ParameterDescriptor.object("value").build();

    public LookupSetStringList(LookupTableService lookupTableService) {
        super(lookupTableService);
    }

    @Override
    public Object evaluate(FunctionArgs args, EvaluationContext context) {
        final Object key = keyParam.required(args, context);
        if (key == null) {
            return null;
        }
        final List<String> values = strings(valueParam.required(args, context));
        final LookupResult result = table(args, context).setValue(key, values);
        return result == null || result.hasError() ? null : result.singleValue();
    }

    @Override
    public FunctionDescriptor<Object> descriptor() {
        return FunctionDescriptor.<Object>builder()
                .name(NAME)
                .returnType(Object.class)
                .params(tableParam, keyParam, valueParam)
                .description("Sets the list of strings of a key in a lookup table and gives the list stored.")
                .build();
    }
}
