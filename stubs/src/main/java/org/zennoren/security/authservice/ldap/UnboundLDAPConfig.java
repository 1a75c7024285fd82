// Stand-in for the host server's LDAP user search settings: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

import java.util.List;

/** Where and how users are searched, and which attributes give their id, name, full name and email. */
public record UnboundLDAPConfig(String userSearchBase,
                                String userSearchPattern,
                                String userUniqueIdAttribute,
                                String userNameAttribute,
                                String userFullNameAttribute,
                                List<String> emailAttributes) {
    public static final List<String> DEFAULT_EMAIL_ATTRIBUTES = List.of("mail", "rfc822Mailbox");

    public static UnboundLDAPConfig create(String userSearchBase, String userSearchPattern, String userUniqueIdAttribute,
                                           String userNameAttribute, String userFullNameAttribute) {
        return new UnboundLDAPConfig(userSearchBase, userSearchPattern, userUniqueIdAttribute, userNameAttribute,
                userFullNameAttribute, DEFAULT_EMAIL_ATTRIBUTES);
    }
}
