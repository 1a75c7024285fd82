// Stand-in for the host server's sign-in token: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

/** A token that an auth service checks, and its kind (for example "authorization-code", "saml-post"). */
public record AuthServiceToken(String token, String type) {
}
