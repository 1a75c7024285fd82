// Stand-in for the host server's pipeline rule parser: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.parser;

import org.zennoren.plugins.pipelineprocessor.ast.Pipeline;
import org.zennoren.plugins.pipelineprocessor.ast.Rule;
import org.zennoren.plugins.pipelineprocessor.parser.errors.ParseError;
import org.zennoren.plugins.pipelineprocessor.parser.errors.SyntaxError;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses the outline of rules (rule "name" when ... then ... end) and pipelines
 * (pipeline "name" stage N match all|either|pass rule "name"; ... end). A source that does not
 * follow it fails with a SyntaxError; a call of a function that the registry does not hold fails
 * with a ParseError of another kind.
 */
public class PipelineRuleParser {
    private static final Logger LOG = LoggerFactory.getLogger(PipelineRuleParser.class);
    private static final Pattern RULE = Pattern.compile("(?s)\\s*rule\\s+\"([^\"]+)\"\\s+when\\s+(.+?)\\s+then\\b(.*?)\\bend\\s*");
    private static final Pattern PIPELINE = Pattern.compile("(?s)\\s*pipeline\\s+\"([^\"]+)\"((?:\\s+stage\\s+-?\\d+\\s+match\\s+(?:all|either|pass)(?:\\s+rule\\s+\"[^\"]+\"\\s*;?)*)*)\\s+end\\s*");
    private static final Pattern STAGE = Pattern.compile("stage\\s+(-?\\d+)\\s+match\\s+(?:all|either|pass)((?:\\s+rule\\s+\"[^\"]+\"\\s*;?)*)");
    private static final Pattern STAGE_RULE = Pattern.compile("rule\\s+\"([^\"]+)\"");
    private static final Pattern CALL = Pattern.compile("\\b([a-z_][a-z0-9_]*)\\s*\\(");

    private final FunctionRegistry functionRegistry;

    public PipelineRuleParser(FunctionRegistry functionRegistry) {
        this.functionRegistry = functionRegistry;
    }

    public Rule parseRule(String source, boolean silent) throws ParseException {
        final Matcher m = source == null ? null : RULE.matcher(source);
        if (m == null || !m.matches()) {
            throw fail(Set.of(new SyntaxError("not a rule: rule \"name\" when ... then ... end")), silent);
        }
        final Set<ParseError> errors = new LinkedHashSet<>();
        final Matcher call = CALL.matcher(m.group(2) + " " + m.group(3));
        while (call.find()) {
            if (functionRegistry.resolve(call.group(1)) == null) {
                errors.add(new ParseError("undeclared function " + call.group(1)));
            }
        }
        if (!errors.isEmpty()) {
            throw fail(errors, silent);
        }
        return new Rule(m.group(1), m.group(2), m.group(3));
    }

    public List<Pipeline> parsePipelines(String source) throws ParseException {
        final Matcher m = source == null ? null : PIPELINE.matcher(source);
        if (m == null || !m.matches()) {
            throw new ParseException(Set.of(new SyntaxError("not a pipeline: pipeline \"name\" stage N match all ... end")));
        }
        final TreeMap<Integer, List<String>> stages = new TreeMap<>();
        final Matcher stage = STAGE.matcher(m.group(2));
        while (stage.find()) {
            final List<String> rules = stages.computeIfAbsent(Integer.parseInt(stage.group(1)), k -> new ArrayList<>());
            final Matcher rule = STAGE_RULE.matcher(stage.group(2));
            while (rule.find()) {
                rules.add(rule.group(1));
            }
        }
        return List.of(new Pipeline(m.group(1), stages));
    }

    private static ParseException fail(Set<ParseError> errors, boolean silent) {
        if (!silent) {
            LOG.debug("Rule parse errors: {}", errors);
        }
        return new ParseException(errors);
    }
}
