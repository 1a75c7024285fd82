package org.zennoren.plugins.securityapp.mitre.service;

/**
 * A MITRE object could not be looked up in the lookup tables.
 */
public class MitreStatusException extends Exception {
    public MitreStatusException(String message) {
        super(message);
    }
}
