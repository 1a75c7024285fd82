/*
 * Pipeline function that returns a new list without the first, or every, element whose string form
 * equals the value's string form. The input collection is copied before any removal and is not
 * itself changed.
 */
package org.zennoren.plugins.illuminate.processing.functions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;

/**
 * array_remove(elements, value, remove_all): a copy of the array without the value, compared as
 * strings. Only the first match is removed unless remove_all is true. A value that is not an array
 * gives an empty list.
 */
public class ArrayRemove extends AbstractFunction<List<Object>> {
    public static final String NAME = "array_remove";

    private final ParameterDescriptor<Object, Object> elementsParam = ParameterDescriptor.object("elements").description("The array to remove from").build();
    private final ParameterDescriptor<Object, Object> valueParam = ParameterDescriptor.object("value").description("The value to remove").build();
    private final ParameterDescriptor<Boolean, Boolean> removeAllParam = ParameterDescriptor.type("remove_all", Boolean.class).optional().description("Remove every match, default false").build();

    @Override
    public List<Object> evaluate(FunctionArgs args, EvaluationContext context) {
        final Object elements = elementsParam.required(args, context);
        // Any input that is not a collection, null included, yields a fresh empty list rather than
        // the input.
        if (!(elements instanceof Collection<?> collection)) {
            return new ArrayList<>();
        }
        final List<Object> result = new ArrayList<>(collection);
        final Object value = valueParam.required(args, context);
        // A null value removes nothing, and the copy comes back as it was.
        if (value == null) {
            return result;
        }
        final String removed = value.toString();
        // Example: with elements [1, "1", 2] and value "1", remove_all true gives [2]. Otherwise
        // the loop below removes only the Integer 1 and gives ["1", 2].
        if (removeAllParam.optional(args, context).orElse(false)) {
            result.removeIf(e -> e != null && removed.equals(e.toString()));
        } else {
            for (int i = 0; i < result.size(); i++) {
                // Objects.toString with a null default is null only for a null element, so null
                // elements are skipped and never matched.
                if (Objects.toString(result.get(i), null) != null && removed.equals(result.get(i).toString())) {
                    result.remove(i);
                    // Stops after one removal; continuing would also skip the element that shifted
                    // into index i.
                    break;
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public FunctionDescriptor<List<Object>> descriptor() {
        // List.class is cast through Class<?> because a Class object cannot carry the List<Object>
        // type argument.
        return FunctionDescriptor.<List<Object>>builder()
                .name(NAME)
                .returnType((Class<List<Object>>) (Class<?>) List.class)
                .params(elementsParam, valueParam, removeAllParam)
                .description("Removes a value from an array")
                .build();
    }
}
