package org.zennoren.plugins.illuminate.processing;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zennoren.plugins.pipelineprocessor.ast.Pipeline;
import org.zennoren.plugins.pipelineprocessor.ast.Rule;
import org.zennoren.plugins.pipelineprocessor.db.PipelineDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses the rules and pipelines of the Illuminate processing content with the Illuminate rule
 * parser (its lookup functions bound to the loaded lookup tables). A rule or pipeline that does not
 * parse is left out with an error in the log; the others still run.
 */
@Singleton
public class PipelineProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(PipelineProcessor.class);

    private final IlluminatePipelineRuleParserFactory ruleParserFactory;

    @Inject
    public PipelineProcessor(IlluminatePipelineRuleParserFactory ruleParserFactory) {
        this.ruleParserFactory = ruleParserFactory;
    }

    public ProcessedPipelines processPipelines(Set<RuleDao> rules, Set<PipelineDao> pipelines) {
        final IlluminatePipelineRuleParser parser = ruleParserFactory.create(true);
        final Map<String, Rule> rulesByName = new LinkedHashMap<>();
        rules.stream().sorted(Comparator.comparing(RuleDao::id)).forEach(ruleDao -> {
            try {
                final Rule rule = parser.parseRule(ruleDao.source(), false);
                rulesByName.put(rule.name(), rule);
            } catch (ParseException e) {
                LOG.error("Illuminate rule <{}> does not parse and is left out: {}", ruleDao.id(), e.getErrors());
            }
        });
        final ImmutableList.Builder<Pipeline> parsedPipelines = ImmutableList.builder();
        pipelines.stream().sorted(Comparator.comparing(PipelineDao::id)).forEach(pipelineDao -> {
            try {
                parsedPipelines.addAll(parser.parsePipelines(pipelineDao.source()));
            } catch (ParseException e) {
                LOG.error("Illuminate pipeline <{}> does not parse and is left out: {}", pipelineDao.id(), e.getErrors());
            }
        });
        return new ProcessedPipelines(parsedPipelines.build(), ImmutableMap.copyOf(rulesByName));
    }

    /** The parsed pipelines, in the order they run, and the parsed rules by name. */
    public record ProcessedPipelines(List<Pipeline> pipelines, Map<String, Rule> rulesByName) {
    }
}
