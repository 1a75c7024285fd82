/*
 * Pipeline function that removes a string value from the watchlist chosen by a type argument.
 * evaluate resolves both required parameters and converts the type's string form to a
 * WatchlistType constant. It forwards the call to WatchlistService.remove and returns the
 * service's result, or throws IllegalArgumentException with the service's error message.
 * descriptor() declares the two parameters and a Boolean return type.
 */
package org.zennoren.plugins.pipelineprocessor.functions.watchlist;

import jakarta.inject.Inject;

import java.util.List;

import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.AbstractFunction;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionDescriptor;
import org.zennoren.plugins.pipelineprocessor.ast.functions.ParameterDescriptor;
import org.zennoren.plugins.watchlist.WatchlistService;
import org.zennoren.plugins.watchlist.WatchlistType;

public class WatchlistRemove extends AbstractFunction<Object> {

    public static final String NAME = "watchlist_remove";

    private final WatchlistService watchlistService;
    private final ParameterDescriptor<Object, Object> typeParam;
    private final ParameterDescriptor<String, String> valueParam;

    @Inject
    public WatchlistRemove(WatchlistService watchlistService) {
        this.watchlistService = watchlistService;
        this.typeParam = ParameterDescriptor.object("type")
                .description("The type of watchlist to query")
                .build();
        this.valueParam = ParameterDescriptor.type("value", String.class)
                .description("The value to remove from the watchlist referenced by the type")
                .build();
    }

    @Override
    public Object evaluate(FunctionArgs args, EvaluationContext context) {
        var value = valueParam.required(args, context);
        // The checks run value first: a null value returns false before the type is evaluated, and
        // a null type returns null.
        if (value == null) {
            return false;
        }
        var type = typeParam.required(args, context);
        if (type == null) {
            return null;
        }
        // A type whose string form names no WatchlistType constant makes valueOf throw
        // IllegalArgumentException before the service is reached.
        final var result = watchlistService.remove(WatchlistType.valueOf(type.toString()), value.toString());
        // Any error in the result ends evaluation with an exception carrying the service's
        // message.
        result.error().ifPresent(error -> {
            throw new IllegalArgumentException(error.message());
        });
        return result.result();
    }

    @Override
    public FunctionDescriptor<Object> descriptor() {
        return FunctionDescriptor.builder()
                .name(NAME)
                .description("Removes a value from a watchlist referenced by type. Returns true on success, false on failure and throws an exception if the watchlist is not configured correctly.")
                .params(typeParam, valueParam)
                .returnType(Boolean.class)
                .build();
    }
}
