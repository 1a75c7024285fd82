// Stand-in for the host server's LDAP user: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

/** A directory user, with the entry it was read from. */
public record LDAPUser(String base64UniqueId, String username, String fullName, String email, LDAPEntry entry) {
    public String dn() {
        return entry.dn();
    }
}
