/*
 * Pipeline function that builds a new list of strings from an optional collection plus a value to
 * append. Every element becomes its string form and nulls are dropped.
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

/**
 * string_array_add(elements, value, only_unique): the array as strings with the value (one string
 * or each string of an array) appended. With only_unique, strings already present are not added
 * again. A missing array starts empty.
 */
public class StringArrayAdd extends AbstractFunction<List<String>> {
    public static final String NAME = "string_array_add";

    /**
     * Optional, unlike the value, so a rule can start a new array from nothing.
     */
    private final ParameterDescriptor<Object, Object> elementsParam = ParameterDescriptor.object("elements").optional().description("The array to add to").build();
    private final ParameterDescriptor<Object, Object> valueParam = ParameterDescriptor.object("value").description("A string or an array of strings to add").build();
    private final ParameterDescriptor<Boolean, Boolean> onlyUniqueParam = ParameterDescriptor.type("only_unique", Boolean.class).optional().description("Skip strings already present, default false").build();

    @Override
    public List<String> evaluate(FunctionArgs args, EvaluationContext context) {
        final List<String> result = new ArrayList<>();
        // An absent argument, or one that is not a collection, gives an empty start; existing
        // elements keep their order.
        if (elementsParam.optional(args, context).orElse(null) instanceof Collection<?> elements) {
            elements.stream().filter(e -> e != null).forEach(e -> result.add(e.toString()));
        }
        final Object value = valueParam.required(args, context);
        final List<String> added = new ArrayList<>();
        // A collection value is flattened one level; any other non-null value, a number for
        // instance, is added as its string form.
        if (value instanceof Collection<?> values) {
            values.stream().filter(v -> v != null).forEach(v -> added.add(v.toString()));
        } else if (value != null) {
            added.add(value.toString());
        }
        final boolean onlyUnique = onlyUniqueParam.optional(args, context).orElse(false);
        for (String s : added) {
            // The uniqueness check looks at the list as it grows, so repeats inside the value
            // collapse too, while repeats already in the elements stay. Example: elements ["a",
            // "a"] and value ["a", "b", "b"] give ["a", "a", "b"] with only_unique and ["a", "a",
            // "a", "b", "b"] without.
            if (!onlyUnique || !result.contains(s)) {
                result.add(s);
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public FunctionDescriptor<List<String>> descriptor() {
        return FunctionDescriptor.<List<String>>builder()
                .name(NAME)
                .returnType((Class<List<String>>) (Class<?>) List.class)
                .params(elementsParam, valueParam, onlyUniqueParam)
                .description("Adds strings to a string array")
                .build();
    }
}
