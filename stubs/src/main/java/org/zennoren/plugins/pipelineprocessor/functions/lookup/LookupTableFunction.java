// Stand-in for the host server's pipeline lookup functions: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.functions.lookup;

import org.graylog2.lookup.LookupTableService;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

import java.util.List;

/** What the lookup functions share: the "lookup_table" and "key" parameters and the table they name. */
abstract class LookupTableFunction<T> extends AbstractFunction<T> {
    private final LookupTableService lookupTableService;
    protected final ParameterDescriptor<String, String> tableParam = ParameterDescriptor.string("lookup_table").build();
    protected final ParameterDescriptor<Object, Object> keyParam = ParameterDescriptor.object("key").build();

    LookupTableFunction(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    protected LookupTableService.Function table(FunctionArgs args, EvaluationContext context) {
        return lookupTableService.newBuilder().lookupTable(tableParam.required(args, context)).build();
    }

    /** A list argument as strings; a single value as a list of one. */
    protected static List<String> strings(Object value) {
        return value instanceof List<?> list ? list.stream().map(String::valueOf).toList() : List.of(String.valueOf(value));
    }
}
