/*
 * Subtype of OktaException that carries only a caller-supplied message and adds no state of its
 * own.
 */
package org.zennoren.plugins.cloud.users.okta.api;

public class OktaNotFoundException extends OktaException {
    public OktaNotFoundException(String message) {
        super(message);
    }
}
