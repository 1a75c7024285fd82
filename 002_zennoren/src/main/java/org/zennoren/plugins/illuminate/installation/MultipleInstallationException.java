/*
 * Rejects a second Illuminate installation request with HTTP 400 while another one is still
 * running.
 */
package org.zennoren.plugins.illuminate.installation;

import jakarta.ws.rs.BadRequestException;

public class MultipleInstallationException extends BadRequestException {

    public MultipleInstallationException() {
        super("There is already a running Illuminate installation. It must finish before submitting another.");
    }
}
