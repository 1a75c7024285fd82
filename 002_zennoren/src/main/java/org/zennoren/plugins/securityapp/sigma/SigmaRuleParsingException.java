package org.zennoren.plugins.securityapp.sigma;

/**
 * A Sigma rule source that cannot be read as a detection or correlation rule. The message names
 * the problem and is shown to the user.
 */
public class SigmaRuleParsingException extends Exception {
    public SigmaRuleParsingException(String message) {
        super(message);
    }
}
