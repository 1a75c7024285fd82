// Stand-in for the host server's LDAP transport security setting: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice.ldap;

/** How the connection to the directory is secured. */
public enum LDAPTransportSecurity {
    NONE,
    TLS,
    START_TLS
}
