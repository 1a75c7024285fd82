/*
 * Pipeline function that answers whether a collection argument holds a value by comparing string
 * forms, and describes its three parameters under NAME for registration.
 */
package org.zennoren.plugins.illuminate.processing.functions;

import java.util.Collection;
import java.util.Locale;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

/**
 * array_contains(elements, value, case_sensitive): whether the array holds the value. Elements and
 * value are compared as strings; case is ignored unless case_sensitive is true.
 */
public class ArrayContains extends AbstractFunction<Boolean> {
    public static final String NAME = "array_contains";

    private final ParameterDescriptor<Object, Object> elementsParam = ParameterDescriptor.object("elements").description("The array to look in").build();
    private final ParameterDescriptor<Object, Object> valueParam = ParameterDescriptor.object("value").description("The value to look for").build();
    /**
     * Optional, so rules may call the function with two arguments; when it is absent, comparison
     * ignores case.
     */
    private final ParameterDescriptor<Boolean, Boolean> caseSensitiveParam = ParameterDescriptor.type("case_sensitive", Boolean.class).optional().description("Compare with case, default false").build();

    @Override
    public Boolean evaluate(FunctionArgs args, EvaluationContext context) {
        final Object elements = elementsParam.required(args, context);
        final Object value = valueParam.required(args, context);
        // A first argument that is not a collection, such as a single string or a map, or a null
        // value gives false instead of an error.
        if (!(elements instanceof Collection<?> collection) || value == null) {
            return false;
        }
        final boolean caseSensitive = caseSensitiveParam.optional(args, context).orElse(false);
        // Lowercasing uses Locale.ROOT, so the match does not change with the server's default
        // locale. Example: elements ["Admin", 5] and value "ADMIN" fold to "admin", which equals
        // the first element; value 5 also matches, as "5".
        final String wanted = caseSensitive ? value.toString() : value.toString().toLowerCase(Locale.ROOT);
        // Null elements are skipped, and anyMatch stops at the first equal string.
        return collection.stream()
                .filter(e -> e != null)
                .map(e -> caseSensitive ? e.toString() : e.toString().toLowerCase(Locale.ROOT))
                .anyMatch(wanted::equals);
    }

    @Override
    public FunctionDescriptor<Boolean> descriptor() {
        return FunctionDescriptor.<Boolean>builder()
                .name(NAME)
                .returnType(Boolean.class)
                .params(elementsParam, valueParam, caseSensitiveParam)
                .description("Checks whether an array contains a value")
                .build();
    }
}
