/*
 * Assembles the text of a Siddhi app for one correlation event definition. build joins a header
 * that names the app and enables playback, a Watermark stream, an Input stream, a pattern query
 * and a select that inserts into Output. buildStream, buildPattern and buildSelect each return one
 * of those parts. Internal fields carry the underscore prefix, and OUTPUT_FIELDS lists them in the
 * same order as INTERNAL_FIELDS, so the select yields them in that order.
 */
package org.zennoren.plugins.events.processor.correlation;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.ArrayUtils;
import org.zennoren.events.processor.EventDefinition;

public class SiddhiAppBuilder {
    // properties starting with _ are required for the system
    public static String FIELD_PREFIX = "_";
    public static String[] INTERNAL_FIELDS = new String[] { "eventTime long", "id string", "indexName string", "eventDto string", "type string", "key string"};
    public static String[] OUTPUT_FIELDS = new String[] { "eventTime", "id", "indexName", "eventDto", "type", "key"};

    /**
     * Position of a field in the select output, or -1 if absent: key gives 5, while _key gives -1
     * because these names have no prefix.
     */
    public static int getOutputField(String field) {
       return ArrayUtils.indexOf(OUTPUT_FIELDS, field);
    }

    public static String build(EventDefinition eventDefinition, Set<String> sourceFields) {
        StringBuilder app = new StringBuilder();
        app.append(format("@app:name('graylog-%s')\n", eventDefinition.id()));

        // playback disables actual time
        app.append("@app:playback\n");

        app.append("define stream Watermark (id string);\n");

        app.append("\n");
        app.append(buildStream(sourceFields) + "\n");
        app.append(buildPattern((CorrelationEventProcessorConfig)eventDefinition.config()) + "\n");
        app.append(buildSelect((CorrelationEventProcessorConfig)eventDefinition.config()) + "\n");
        app.append("insert into Output;\n");

        return app.toString();
    }

    public static String buildStream(Set<String> sourceFields) {
        StringBuilder stream = new StringBuilder();
        // Source fields become backquoted string attributes sorted as text, so {b, a} gives `a`
        // string, `b` string after _eventTime long through _key string.
        String eventFields = sourceFields.stream().map(field -> "`" + field + "` string").sorted().collect(Collectors.joining(", "));

        stream.append("define stream Input (");
        stream.append(Arrays.stream(INTERNAL_FIELDS).map(f -> FIELD_PREFIX + f).collect(Collectors.joining(", ")));

        if (!eventFields.isEmpty()) {
            stream.append(", ").append(eventFields);
        }
        stream.append(");");

        return stream.toString();
    }

    public static String buildSelect(CorrelationEventProcessorConfig config) {
        StringBuilder select = new StringBuilder();

        // Finds the last rule that is not a NOT rule: for rules A, B, not C it is rule 1, giving
        // select e1._eventTime, e1._id through e1._key. An empty rule list or one with only NOT
        // rules throws.
        int rulenr = 0;
        Integer lastNoneRule = null;
        for (CorrelationRule rule : config.rules()) {
            if (!rule.isNotRule()) {
                lastNoneRule = rulenr;
            }
            rulenr++;
        }
        if (lastNoneRule == null) {
            throw new IllegalArgumentException("can not deduct significant event from correlation rules");
        }
        final String lastEvent = "e" + lastNoneRule;
        select.append("select ")
                .append(Arrays.stream(OUTPUT_FIELDS).map(f -> lastEvent +"." + FIELD_PREFIX + f).collect(Collectors.joining(", ")));

        return select.toString();
    }

    public static String buildPattern(CorrelationEventProcessorConfig config) {
        StringBuilder pattern = new StringBuilder();

        // Rules A with occurrence 3 and then B give from (every e0=Input[_type=='A'] ->
        // Input[_type=='A' and e0._key==_key]<2> -> e1=Input[_type=='B' and e0._key==_key]) within
        // N milliseconds.
        pattern.append("from (every");
        int ruleNr = 0;
        // After a NOT_AND rule the next rule is joined by and instead of ->; NOT_FOR appends a for
        // clause in milliseconds instead.
        boolean skipFollow = false;
        for (CorrelationRule rule : config.rules()) {
            if (ruleNr > 0 && !skipFollow) {
                pattern.append(" ->");
            }
            pattern.append(buildSubPattern(rule, ruleNr, true));
            skipFollow = false;
            if (rule.stateLogic() != null) {
                switch (rule.stateLogic()) {
                    case NOT_AND: {
                        pattern.append(" and");
                        skipFollow = true;
                        break;
                    }
                    case NOT_FOR: {
                        pattern.append(format(" for %d milliseconds", rule.notForPeriod().toStandardDuration().getMillis()));
                        break;
                    }
                }
            }
            ruleNr++;
        }

        pattern.append(format(") within %d milliseconds", config.searchWithinMs()));

        return pattern.toString();
    }

    private static String buildSubPattern(CorrelationRule rule, int ruleNr, boolean withNamePrefix) {
        StringBuilder subPattern = new StringBuilder();

        if (rule.isNotRule()) {
            subPattern.append(" not Input");
        } else if (withNamePrefix) {
            subPattern.append(format(" e%d=Input", ruleNr));
        } else {
            subPattern.append(" Input");
        }

        String condition = format("%stype=='%s'", FIELD_PREFIX, rule.eventCreatorEquals());
        // Every rule after the first, and every repeat of the first, must share the _key of the first event e0.
        if (ruleNr != 0) {
            condition += format(" and e0.%skey==%skey", FIELD_PREFIX, FIELD_PREFIX);
        }
        subPattern.append(format("[%s]", condition));
        if (!rule.isNotRule()) {
            Integer occ = rule.occurrence();
            // ruleNr -1 marks the unnamed repeat built for the first rule, which takes no count of
            // its own. The first rule spends one occurrence on its named event, so occurrence 3
            // becomes e0 followed by <2> repeats, while later rules get <n> directly.
            if (ruleNr != -1 && occ != null && occ > 1) {
                if (ruleNr == 0) {
                    subPattern.append(" ->" + buildSubPattern(rule, -1, false));
                    occ--;
                }
                subPattern.append(format("<%d>", occ));
            }
        }
        return subPattern.toString();
    }

    private static String format(String template, Object... args) {
        // Locale.ROOT keeps numbers in ASCII digits whatever the default locale is.
        return String.format(Locale.ROOT, template, args);
    }



}
