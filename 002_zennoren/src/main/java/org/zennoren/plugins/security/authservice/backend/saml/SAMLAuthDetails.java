package org.zennoren.plugins.security.authservice.backend.saml;

import java.util.Set;

/**
 * What a valid SAML response says: the request it answers, the user, and the IdP session indexes
 * (which a later logout request names).
 */
public record SAMLAuthDetails(String inResponseTo, SAMLUserDetails userDetails, Set<String> sessionIndexes) {
    /**
     * The user of the first assertion; the name fields are null when the assertion has none.
     */
    public record SAMLUserDetails(String nameId,
                                  String email,
                                  String userName,
                                  String firstName,
                                  String lastName,
                                  String fullName,
                                  Set<String> groups) {
    }
}
