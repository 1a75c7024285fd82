/*
 * Unchecked exception rejecting changes to an archived investigation; its message is PREFIX with
 * the given investigation name filling the brackets.
 */
package org.zennoren.plugins.securityapp.investigations;

import org.graylog2.shared.utilities.StringUtils;

public class ArchivedInvestigationException extends RuntimeException {
    private static final String PREFIX = "Cannot make changes to archived investigation [%s].";

    public ArchivedInvestigationException(String investigationName) {
        super(StringUtils.f(PREFIX, investigationName));
    }
}
