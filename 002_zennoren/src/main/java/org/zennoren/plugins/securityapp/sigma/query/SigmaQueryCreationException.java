/*
 * Checked exception for failures while building a Sigma query; each message is a fixed error
 * prefix, a space, then the given detail.
 */
package org.zennoren.plugins.securityapp.sigma.query;

import org.graylog2.shared.utilities.StringUtils;

public class SigmaQueryCreationException extends Exception {

    private static final String PREFIX = "Error creating Sigma query.";

    public SigmaQueryCreationException(String message) {
        super(StringUtils.f("%s %s", PREFIX, message));
    }
}
