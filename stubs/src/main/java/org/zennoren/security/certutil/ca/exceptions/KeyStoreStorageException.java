// Stand-in for the host server's certificate utilities: the server that loads the plug-ins is not part of this project.
package org.zennoren.security.certutil.ca.exceptions;

/** A keystore could not be created, stored or read. */
public class KeyStoreStorageException extends Exception {
    public KeyStoreStorageException(String message) {
        super(message);
    }

    public KeyStoreStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
