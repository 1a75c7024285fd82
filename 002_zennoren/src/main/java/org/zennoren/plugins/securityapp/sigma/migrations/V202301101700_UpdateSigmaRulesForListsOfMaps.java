/*
 * Loads every stored rule, parses each rule's source again with the current parser and writes back
 * only those rules whose new parsed form differs from the stored one. The source text and update
 * time are passed through unchanged, so only the parsed form changes. Rules already in the new
 * form are skipped, so running it again writes nothing more.
 */
package org.zennoren.plugins.securityapp.sigma.migrations;

import jakarta.inject.Inject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.stream.Stream;

import org.graylog2.migrations.Migration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zennoren.plugins.securityapp.sigma.SigmaRuleParsingException;
import org.zennoren.plugins.securityapp.sigma.model.DBSigmaRuleService;
import org.zennoren.plugins.securityapp.sigma.model.SigmaRuleDto;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRule;
import org.zennoren.plugins.securityapp.sigma.rules.SigmaRuleParser;

/**
 * Parses the source of every stored rule again, so that detections written as lists of maps are
 * stored in the parsed form the rule service reads. A rule whose source no longer parses keeps its
 * stored form.
 */
public class V202301101700_UpdateSigmaRulesForListsOfMaps extends Migration {
    private static final Logger LOG = LoggerFactory.getLogger(V202301101700_UpdateSigmaRulesForListsOfMaps.class);

    private final DBSigmaRuleService dbSigmaRuleService;
    private final SigmaRuleParser sigmaRuleParser;

    @Inject
    public V202301101700_UpdateSigmaRulesForListsOfMaps(DBSigmaRuleService dbSigmaRuleService, SigmaRuleParser sigmaRuleParser) {
        this.dbSigmaRuleService = dbSigmaRuleService;
        this.sigmaRuleParser = sigmaRuleParser;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2023-01-10T17:00:00Z");
    }

    @Override
    public void upgrade() {
        // The stream is drained into a list and closed by try-with-resources before any rule is
        // written back.
        final List<SigmaRuleDto> rules;
        try (Stream<SigmaRuleDto> stream = dbSigmaRuleService.streamAll()) {
            rules = stream.toList();
        }
        for (SigmaRuleDto rule : rules) {
            try {
                // The stored source is turned back into UTF-8 bytes because the parser reads an
                // InputStream.
                final SigmaRule parsed = sigmaRuleParser.parse(new ByteArrayInputStream(rule.ruleSource().getBytes(StandardCharsets.UTF_8)));
                // Relies on SigmaRule equality; a rule whose new parse equals the stored one gets
                // no write.
                if (!parsed.equals(rule.parsedRule())) {
                    // Passes the rule's own ruleSource and updatedAt, so the stored text and
                    // update time stay as they were.
                    dbSigmaRuleService.updateRuleSource(rule.id(), parsed, rule.ruleSource(), rule.updatedAt());
                }
            } catch (SigmaRuleParsingException e) {
                // Only parsing failures are caught here; any other exception thrown by the service
                // ends the migration.
                LOG.warn("Sigma rule [{}/{}] could not be parsed again and keeps its stored form: {}", rule.title(), rule.id(), e.getMessage());
            }
        }
    }
}
