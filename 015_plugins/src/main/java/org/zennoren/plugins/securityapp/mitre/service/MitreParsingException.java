/*
 * Checked exception for MITRE parsing failures, keeping message and cause.
 */
package org.zennoren.plugins.securityapp.mitre.service;

public class MitreParsingException extends Exception {
    public MitreParsingException(String message, Exception e) {
        super(message, e);
    }
}
