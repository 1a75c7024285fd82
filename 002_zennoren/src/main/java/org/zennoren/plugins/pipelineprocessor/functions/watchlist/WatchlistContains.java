/*
 * Pipeline function that checks whether a value is on the watchlist chosen by a type argument.
 * evaluate reads the value and type and maps the type's string form onto a WatchlistType constant.
 * It then asks WatchlistService.checkValue and returns its Boolean, raising an
 * IllegalArgumentException when the service reports an error. descriptor() declares both
 * parameters and the Boolean return type.
 */
package org.zennoren.plugins.pipelineprocessor.functions.watchlist;

import jakarta.inject.Inject;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.watchlist.WatchlistService;
import org.zennoren.plugins.watchlist.WatchlistType;

public class WatchlistContains extends AbstractFunction<Boolean> {
    public static final String NAME = "watchlist_contains";
    private final WatchlistService watchlistService;
    private final ParameterDescriptor<Object, Object> typeParam;
    /**
     * The value accepts any object, unlike the String value of the add and remove functions; it is
     * turned into text with String.valueOf, so a number 42 is looked up as "42".
     */
    private final ParameterDescriptor<Object, Object> valueParam;

    @Inject
    public WatchlistContains(WatchlistService watchlistService) {
        this.watchlistService = watchlistService;
        this.typeParam = ParameterDescriptor.object("type")
                .description("The type of watchlist to query")
                .build();
        this.valueParam = ParameterDescriptor.object("value")
                .description("The value to lookup in the watchlist referenced by the type")
                .build();
    }

    @Override
    public Boolean evaluate(FunctionArgs args, EvaluationContext context) {
        var value = valueParam.required(args, context);
        // A null value answers false without touching the service; a null type answers null
        // instead.
        if (value == null) {
            return false;
        }
        var type = typeParam.required(args, context);
        if (type == null) {
            return null;
        }
        // A type string that names no WatchlistType constant makes valueOf throw
        // IllegalArgumentException.
        final var result = watchlistService.checkValue(WatchlistType.valueOf(type.toString()), String.valueOf(value));
        // Service errors become exceptions, so a misconfigured watchlist is not read as a plain
        // false.
        result.error().ifPresent(error -> {
            throw new IllegalArgumentException(error.message());
        });
        return result.result();
    }

    @Override
    public FunctionDescriptor<Boolean> descriptor() {
        return FunctionDescriptor.<Boolean>builder()
                .name(NAME)
                .description("Looks up a value in the watchlist referenced by the type. Returns true if the value exists, false if not, and throws an exception if the watchlist is not configured correctly.")
                .params(typeParam, valueParam)
                .returnType(Boolean.class)
                .build();
    }
}
