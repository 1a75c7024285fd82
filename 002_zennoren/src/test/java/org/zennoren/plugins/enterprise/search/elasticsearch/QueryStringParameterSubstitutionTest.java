/*
 * Checks how QueryStringParameterSubstitution.decorate fills $name$ references in a query string
 * from a ParameterProvider. Bound values replace every reference word for word. An undeclared name
 * or an empty value makes the call throw a SearchException that carries a typed error. An optional
 * parameter with no binding is left in place. Each case builds its provider with declared, usually
 * from parameters made by bound, and passes the shared QUERY along.
 */
package org.zennoren.plugins.enterprise.search.elasticsearch;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.zennoren.plugins.views.search.Parameter;
import org.zennoren.plugins.views.search.ParameterProvider;
import org.zennoren.plugins.views.search.Query;
import org.zennoren.plugins.views.search.ValueBindingHandler;
import org.zennoren.plugins.views.search.elasticsearch.ElasticsearchQueryString;
import org.zennoren.plugins.views.search.elasticsearch.QueryStringParser;
import org.zennoren.plugins.views.search.errors.EmptyParameterError;
import org.zennoren.plugins.views.search.errors.SearchException;
import org.zennoren.plugins.views.search.errors.UnboundParameterError;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/** Substituting parameter values into query strings, with a valid licence. */
class QueryStringParameterSubstitutionTest {
    /**
     * Query with an empty query string, passed to decorate in every case; the substituted text
     * comes only from decorate's first argument.
     */
    private static final Query QUERY = new Query("q", ElasticsearchQueryString.of(""), null, null, null);
    /**
     * The handler map is keyed by the value-binding name, so only ValueBinding parameters can be
     * resolved. The last argument always answers true.
     */
    private final QueryStringParameterSubstitution substitution = new QueryStringParameterSubstitution(new QueryStringParser(),
            Map.of(Parameter.ValueBinding.NAME, ValueBindingHandler::new), () -> true);

    /**
     * Indexes the given parameters by name. Collectors.toMap throws on two parameters with the
     * same name. A name that isn't declared maps to an empty Optional, which the unbound case
     * relies on.
     */
    private static ParameterProvider declared(Parameter... parameters) {
        final Map<String, Parameter> byName = List.of(parameters).stream().collect(Collectors.toMap(Parameter::name, Function.identity()));
        return name -> Optional.ofNullable(byName.get(name));
    }

    /**
     * The fifth argument, false here, is the flag the optional case sets to true. The name doubles
     * as the second argument.
     */
    private static Parameter bound(String name, Object value) {
        return new Parameter(name, name, null, "string", false, new Parameter.ValueBinding(value));
    }

    @Test
    void replacesEveryOccurrenceWithTheValueTakenLiterally() {
        // host is referenced twice and must be replaced at both places. The path value itself
        // holds a $temp$ reference.
        final String result = substitution.decorate("src:$host$ OR dst:$host$ AND path:$path$",
                declared(bound("host", "web-1"), bound("path", "C:\\$temp$")), QUERY);

        // The $temp$ inside the substituted value survives, so inserted values are not scanned
        // again and the backslash is kept as a plain character.
        assertThat(result).isEqualTo("src:web-1 OR dst:web-1 AND path:C:\\$temp$");
    }

    @Test
    void anUndeclaredParameterFailsTheSearch() {
        // declared() has no parameters, so looking up host finds nothing; the error must name the
        // missing parameter.
        assertThatThrownBy(() -> substitution.decorate("src:$host$", declared(), QUERY))
                .isInstanceOfSatisfying(SearchException.class, e -> assertThat(e.error()).isInstanceOfSatisfying(
                        UnboundParameterError.class, error -> assertThat(error.parameterName()).isEqualTo("host")));
    }

    @Test
    void anEmptyValueFailsTheSearch() {
        // A declared and bound parameter whose value is the empty string fails with
        // EmptyParameterError rather than being substituted.
        assertThatThrownBy(() -> substitution.decorate("src:$host$", declared(bound("host", "")), QUERY))
                .isInstanceOfSatisfying(SearchException.class, e -> assertThat(e.error()).isInstanceOf(EmptyParameterError.class));
    }

    @Test
    void anOptionalUnboundParameterStaysInPlace() {
        // Marked optional and given no binding at all (null).
        final Parameter optional = new Parameter("host", "Host", null, "string", true, null);

        // With nothing to substitute, the reference is returned exactly as written instead of
        // raising an error.
        assertThat(substitution.decorate("src:$host$", declared(optional), QUERY)).isEqualTo("src:$host$");
    }
}
