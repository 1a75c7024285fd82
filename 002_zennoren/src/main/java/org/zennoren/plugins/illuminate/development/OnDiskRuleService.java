/*
 * Rule counterpart of the on-disk pipeline service. DevelopmentConfigDirectoryManager holds the
 * rules, and saves and deletes are passed to it. Each query reads the full getRules collection and
 * filters it in memory, so every lookup scans all rules.
 */
package org.zennoren.plugins.illuminate.development;

import jakarta.inject.Inject;

import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

import org.zennoren.plugins.pipelineprocessor.db.RuleDao;
import org.zennoren.plugins.pipelineprocessor.db.RuleService;
import org.graylog2.database.NotFoundException;

public class OnDiskRuleService implements RuleService {
    private final DevelopmentConfigDirectoryManager devConfigManager;

    @Inject
    public OnDiskRuleService(DevelopmentConfigDirectoryManager devConfigManager) {
        this.devConfigManager = devConfigManager;
    }

    public RuleDao save(RuleDao rule) {
        return devConfigManager.saveRule(rule);
    }

    /**
     * checkMutability has no effect; this overload delegates to save(rule).
     */
    public RuleDao save(RuleDao rule, boolean checkMutability) {
        return save(rule);
    }

    public RuleDao load(String id) throws NotFoundException {
        return loadAll().stream()
                .filter(r -> Objects.equals(r.id(), id))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Rule with ID <" + id + "> does not exist."));
    }

    /**
     * Matches on title, not id; if several rules share a title, the first in the manager's
     * collection order wins.
     */
    public RuleDao loadByName(String name) throws NotFoundException {
        return loadAll().stream()
                .filter(r -> Objects.equals(r.title(), name))
                .findFirst()
                .orElseThrow(() -> new NotFoundException("Rule with Name <" + name + "> does not exist."));
    }

    public Collection<RuleDao> loadAll() {
        return devConfigManager.getRules();
    }

    /**
     * The regex must match the whole title, as String.matches requires. So "abc" finds only a rule
     * titled exactly abc, while "ab.*" also finds abcd. A bad pattern throws
     * PatternSyntaxException.
     */
    public Collection<RuleDao> loadAllByTitle(String regex) {
        return devConfigManager.getRules().stream().filter(rule -> rule.title().matches(regex)).toList();
    }

    public Collection<RuleDao> loadAllByScope(String scope) {
        return devConfigManager.getRules().stream()
                .filter(rule -> Objects.equals(rule.scope(), scope))
                .toList();
    }

    public void delete(String id) {
        devConfigManager.deleteRule(id);
    }

    /**
     * Keeps rules whose title appears in ruleNames; names with no rule are skipped silently rather
     * than raising NotFoundException.
     */
    public Collection<RuleDao> loadNamed(Collection<String> ruleNames) {
        return loadAll().stream()
                .filter(r -> ruleNames.contains(r.title()))
                .collect(Collectors.toList());
    }
}
