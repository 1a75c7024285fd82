/*
 * Pipeline function that looks up each key of a collection in one named lookup table, through the
 * LookupTableService given at construction, and keeps only the single values found.
 */
package org.zennoren.plugins.illuminate.processing.functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.graylog2.lookup.LookupTableService;
import org.graylog2.plugin.lookup.LookupResult;

/**
 * lookup_all(lookup_table, keys): looks every key of the array up in the table and gives the
 * single values found, in the order of the keys. Keys without a value, or whose lookup fails, are
 * left out.
 */
public class LookupAll extends AbstractFunction<List<Object>> {
    public static final String NAME = "lookup_all";

    private final LookupTableService lookupTableService;
    private final ParameterDescriptor<String, String> tableParam = ParameterDescriptor.string("lookup_table").description("The lookup table to use").build();
    private final ParameterDescriptor<Object, Object> keysParam = ParameterDescriptor.object("keys").description("The keys to look up").build();

    public LookupAll(LookupTableService lookupTableService) {
        this.lookupTableService = lookupTableService;
    }

    @Override
    public List<Object> evaluate(FunctionArgs args, EvaluationContext context) {
        final List<Object> values = new ArrayList<>();
        // Keys that are not a collection give an empty list before any table is touched.
        if (!(keysParam.required(args, context) instanceof Collection<?> keys)) {
            return values;
        }
        // The table function is built once per call and reused for every key.
        final LookupTableService.Function table = lookupTableService.newBuilder()
                .lookupTable(tableParam.required(args, context))
                .build();
        for (Object key : keys) {
            // Null keys are skipped rather than passed to the table.
            if (key == null) {
                continue;
            }
            final LookupResult result = table.lookup(key);
            // A null result, an error or a missing single value drops the key, so the output can
            // be shorter than the keys and positions need not line up. Example: keys ["a", "b",
            // "c"], where "a" finds "x", "b" finds nothing and "c" errors, give ["x"].
            if (result != null && !result.hasError() && result.singleValue() != null) {
                values.add(result.singleValue());
            }
        }
        return values;
    }

    @SuppressWarnings("unchecked")
    @Override
    public FunctionDescriptor<List<Object>> descriptor() {
        return FunctionDescriptor.<List<Object>>builder()
                .name(NAME)
                .returnType((Class<List<Object>>) (Class<?>) List.class)
                .params(tableParam, keysParam)
                .description("Looks up several keys in a lookup table")
                .build();
    }
}
