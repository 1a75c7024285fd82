package org.zennoren.plugins.archive.exceptions;

/**
 * Checked failure of an archive operation (creating, writing or restoring an archive).
 */
public class ArchivingException extends Exception {
    public ArchivingException(String message) {
        super(message);
    }

    public ArchivingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ArchivingException(Throwable cause) {
        super(cause);
    }
}
