// Stand-in for the host server's index sets: the server that loads the plug-ins is not part of this project.
package org.graylog2.indexer.indexset.template.requirement;

import org.graylog2.indexer.indexset.template.IndexSetTemplate;

/** A condition a template must meet to be used; the host checks the requirements by priority, lowest first. */
public interface IndexSetTemplateRequirement {
    int priority();

    Result check(IndexSetTemplate indexSetTemplate);

    record Result(boolean fulfilled, String reason) {
    }
}
