// Stand-in for the host server's provisioner action: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.authservice;

/** A step that runs for a user who signs in through an auth service, after the user is stored. */
public interface ProvisionerAction {
    interface Factory<TYPE extends ProvisionerAction> {
        TYPE create(String authServiceId);
    }

    void provision(UserDetails userDetails) throws ProvisionException;
}
