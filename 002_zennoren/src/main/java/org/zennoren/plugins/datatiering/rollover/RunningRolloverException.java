/*
 * Unchecked exception reporting a running rollover detected for an index in a repository, keeping
 * both names for callers.
 */
package org.zennoren.plugins.datatiering.rollover;

import org.graylog2.shared.utilities.StringUtils;

public class RunningRolloverException extends RuntimeException {

    private final String repository;
    private final String index;

    public RunningRolloverException(final String repository, final String index) {
        // The message lists the index before the repository, the reverse of the constructor's
        // argument order.
        super(StringUtils.f("Running rollover for index: %s detected in repostiory: %s", index, repository));
        this.repository = repository;
        this.index = index;
    }

    public String getRepository() {
        return this.repository;
    }

    public String getIndex() {
        return this.index;
    }
}
