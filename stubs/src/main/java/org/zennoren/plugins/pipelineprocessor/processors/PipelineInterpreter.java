// Stand-in for the host server's pipeline interpreter: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.processors;

import org.graylog2.plugin.Message;
import org.zennoren.plugins.pipelineprocessor.ast.Pipeline;
import org.zennoren.plugins.pipelineprocessor.ast.Rule;
import org.zennoren.plugins.pipelineprocessor.processors.listeners.InterpreterListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs a message through pipelines, stage by stage in stage order. A rule's condition is "true",
 * "false" or has_field("name"); a matched rule runs its set_field("name", "value") calls. A rule
 * that the set does not hold is skipped.
 */
public class PipelineInterpreter {
    private static final Pattern HAS_FIELD = Pattern.compile("\\s*has_field\\(\\s*\"([^\"]+)\"\\s*\\)\\s*");
    private static final Pattern SET_FIELD = Pattern.compile("set_field\\(\\s*\"([^\"]+)\"\\s*,\\s*\"([^\"]*)\"\\s*\\)");

    public List<Message> process(Message message, Collection<Pipeline> pipelines, Map<String, Rule> rulesByName,
                                 InterpreterListener listener) {
        listener.startProcessing();
        for (Pipeline pipeline : pipelines) {
            listener.enterPipeline(pipeline);
            pipeline.stages().forEach((stage, ruleNames) -> {
                listener.enterStage(pipeline, stage);
                for (String ruleName : ruleNames) {
                    final Rule rule = rulesByName.get(ruleName);
                    if (rule == null) {
                        continue;
                    }
                    final boolean matched = matches(rule.when(), message);
                    listener.evaluateRule(rule, pipeline, matched);
                    if (matched) {
                        execute(rule.then(), message);
                    }
                }
            });
            listener.exitPipeline(pipeline);
        }
        listener.finishProcessing();
        return List.of(message);
    }

    private static boolean matches(String when, Message message) {
        final String condition = when.trim();
        final Matcher hasField = HAS_FIELD.matcher(condition);
        if (hasField.matches()) {
            return message.hasField(hasField.group(1));
        }
        return "true".equals(condition);
    }

    private static void execute(String then, Message message) {
        final Matcher set = SET_FIELD.matcher(then);
        while (set.find()) {
            message.addField(set.group(1), set.group(2));
        }
    }
}
