// Stand-in for the host server's pipeline storage: the server that loads the plug-ins is not part of this project.
package org.zennoren.plugins.pipelineprocessor.db;

import org.graylog2.database.NotFoundException;

import java.util.Collection;

/** Where the pipeline rules are kept. */
public interface RuleService {
    RuleDao save(RuleDao rule);

    RuleDao save(RuleDao rule, boolean checkMutability);

    RuleDao load(String id) throws NotFoundException;

    RuleDao loadByName(String name) throws NotFoundException;

    Collection<RuleDao> loadAll();

    /** The rules whose title matches the regular expression. */
    Collection<RuleDao> loadAllByTitle(String regex);

    Collection<RuleDao> loadAllByScope(String scope);

    void delete(String id);

    Collection<RuleDao> loadNamed(Collection<String> ruleNames);
}
