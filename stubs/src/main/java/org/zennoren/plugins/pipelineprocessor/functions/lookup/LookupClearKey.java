// Stand-in for the host server's pipeline function lookup_clear_key: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;


/** Removes a key from a lookup table. */
public class LookupClearKey extends LookupTableFunction<Void> {
    public static final String NAME = "lookup_clear_key";


    public LookupClearKey(LookupTableService lookupTableService) {
        super(lookupTableService);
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
