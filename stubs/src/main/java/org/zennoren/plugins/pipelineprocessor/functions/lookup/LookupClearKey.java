// Stand-in for the host server's pipeline function lookup_clear_key: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

import java.util.List;
import java.util.Map;

/** Removes a key from a lookup table. */
public class LookupClearKey extends AbstractFunction<Void> {
    public static final String NAME = "lookup_clear_key";

    private final LookupTableService lookupTableService;
    private final ParameterDescriptor<String, String> tableParam = ParameterDescriptor.string("lookup_table").build();
    private final ParameterDescriptor<Object, Object> keyParam = ParameterDescriptor.object("key").build();

    public LookupClearKey(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    private LookupTableService.Function table(FunctionArgs args, EvaluationContext context) {
        return lookupTableService.newBuilder().lookupTable(tableParam.required(args, context)).build();
    }

    @Override
    public Void evaluate(FunctionArgs args, EvaluationContext context) {
        final Object key = keyParam.required(args, context);
        if (key == null) {
            return null;
        }
        table(args, context).clearKey(key);
        return null;
    }

    @Override
    public FunctionDescriptor<Void> descriptor() {
        return FunctionDescriptor.<Void>builder()
                .name(NAME)
                .returnType(Void.class)
                .params(tableParam, keyParam)
                .description("Removes a key from a lookup table.")
                .build();
    }
}
