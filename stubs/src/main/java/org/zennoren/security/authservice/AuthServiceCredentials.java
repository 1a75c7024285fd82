// Stand-in for the host server's sign-in credentials: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

/** A user name and password given to an auth service. */
public record AuthServiceCredentials(String username, String password) {
}
