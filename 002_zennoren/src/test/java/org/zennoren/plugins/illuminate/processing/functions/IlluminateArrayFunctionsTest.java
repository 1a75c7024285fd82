/*
 * Calls three array functions directly with named arguments and checks their results, with no
 * message or pipeline around them.
 */
package org.zennoren.plugins.illuminate.processing.functions;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.pipelineprocessor.EvaluationContext;
import org.zennoren.plugins.pipelineprocessor.ast.functions.Function;
import org.zennoren.plugins.pipelineprocessor.ast.functions.FunctionArgs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.assertj.core.api.Assertions.assertThat;

/** The array functions that Illuminate rules call. */
class IlluminateArrayFunctionsTest {

    /**
     * Reads the varargs as name, value pairs: an odd count throws on the missing value and a
     * non-string name fails the cast. Each call gets a fresh context around a null message.
     */
    private static <T> T call(Function<T> function, Object... namesAndValues) {
        final Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            args.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return function.evaluate(new FunctionArgs(function, args), new EvaluationContext(null));
    }

    @Test
    void arrayContainsIgnoresCaseUnlessAskedNotTo() {
        final ArrayContains contains = new ArrayContains();

        // "admin" matches "Admin" by default; with case_sensitive true it no longer does.
        assertThat(call(contains, "elements", List.of("Admin", "guest"), "value", "admin")).isTrue();
        assertThat(call(contains, "elements", List.of("Admin", "guest"), "value", "admin", "case_sensitive", true)).isFalse();
        // An elements value that is not a list yields false instead of an error.
        assertThat(call(contains, "elements", "not an array", "value", "admin")).isFalse();
    }

    @Test
    void arrayRemoveTakesTheFirstMatchOrAllOfThem() {
        final ArrayRemove remove = new ArrayRemove();

        // From [a, b, a], removing a drops only the first a, leaving [b, a]; with remove_all true
        // only [b] is left.
        assertThat(call(remove, "elements", List.of("a", "b", "a"), "value", "a")).containsExactly("b", "a");
        assertThat(call(remove, "elements", List.of("a", "b", "a"), "value", "a", "remove_all", true)).containsExactly("b");
    }

    @Test
    void stringArrayAddSkipsPresentStringsOnlyWhenUnique() {
        final StringArrayAdd add = new StringArrayAdd();

        // A list value is appended element by element: [a] plus [a, b] gives [a, a, b], and
        // only_unique skips the a already present, giving [a, b].
        assertThat(call(add, "elements", List.of("a"), "value", List.of("a", "b"))).containsExactly("a", "a", "b");
        assertThat(call(add, "elements", List.of("a"), "value", List.of("a", "b"), "only_unique", true)).containsExactly("a", "b");
        // With no elements argument, the single string x still yields [x].
        assertThat(call(add, "value", "x")).containsExactly("x");
    }
}
