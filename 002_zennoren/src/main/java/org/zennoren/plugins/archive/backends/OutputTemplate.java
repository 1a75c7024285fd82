/*
 * Renders template strings through the JMTE engine, filling variables from one index name and one
 * timestamp. Only the names in VARS are allowed, and they match case-insensitively. format()
 * throws on the first unknown name, while isValid() and getInvalidVariables() check a template
 * without rendering it. Instances come from Factory, which supplies the index name and timestamp
 * while the engine is injected.
 */
package org.zennoren.plugins.archive.backends;

import com.floreysoft.jmte.Engine;
import com.google.common.collect.ImmutableMap;
import com.google.inject.assistedinject.Assisted;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class OutputTemplate {
    /**
     * Each lookup is computed from the instance on demand; the time parts use two-digit Joda
     * patterns, so five minutes past the hour gives "05" for minute.
     */
    private static final Map<String, Function<OutputTemplate, String>> VARS = ImmutableMap.<String, Function<OutputTemplate, String>>builder()
            .put("year", (Function<OutputTemplate, String>) t -> t.date.toString("YYYY"))
            .put("month", (Function<OutputTemplate, String>) t -> t.date.toString("MM"))
            .put("day", (Function<OutputTemplate, String>) t -> t.date.toString("dd"))
            .put("hour", (Function<OutputTemplate, String>) t -> t.date.toString("HH"))
            .put("minute", (Function<OutputTemplate, String>) t -> t.date.toString("mm"))
            .put("second", (Function<OutputTemplate, String>) t -> t.date.toString("ss"))
            .put("index-name", (Function<OutputTemplate, String>) t -> t.indexName)
            .build();

    private final String indexName;
    private final DateTime date;
    private final Engine engine;

    @Inject
    public OutputTemplate(Engine engine,
                          @Assisted String indexName,
                          @Assisted DateTime date) {
        this.indexName = indexName;
        this.date = date;
        this.engine = engine;
    }

    public String format(final String templateString) {
        // Only the variables the template actually uses are computed.
        final Set<String> usedVariables = this.engine.getUsedVariables(templateString);
        final Set<String> availableVariables = VARS.keySet();
        final ImmutableMap.Builder<String, Object> map = ImmutableMap.builder();

        for (String variable : usedVariables) {
            // For "${Year}" the lookup uses "year", but the map key keeps "Year", so the engine
            // substitutes under the spelling used in the template.
            final String lowercaseVariable = variable.toLowerCase();
            if (!availableVariables.contains(lowercaseVariable)) {
                throw new IllegalArgumentException("Invalid template variable: " + variable);
            }
            // "${year}" and "${YEAR}" are separate keys, and both get the same value.
            map.put(variable, VARS.get(lowercaseVariable).apply(this));
        }

        return engine.transform(templateString, map.build());
    }

    public boolean isValid(String templateString) {
        final Set<String> variables = VARS.keySet();
        // Follows the same case-insensitive rule as format(); a template with no variables is
        // valid because allMatch on an empty stream is true.
        return engine.getUsedVariables(templateString).stream().map(String::toLowerCase).allMatch(variables::contains);
    }

    public Set<String> getInvalidVariables(final String templateString) {
        // Names are returned as spelled in the template; the set is empty exactly when isValid
        // returns true.
        return engine.getUsedVariables(templateString).stream()
                .filter(var -> !VARS.containsKey(var.toLowerCase()))
                .collect(Collectors.toSet());
    }

    public interface Factory {
        /**
         * indexName and archiveCreation fill the constructor's Assisted parameters, and the Engine
         * comes from the injector.
         */
        OutputTemplate create(String indexName, DateTime archiveCreation);
    }
}
