/*
 * Checked exception carrying only a message, used to signal a duplicate entity.
 */
package org.zennoren.plugins.illuminate.lookup;

public class DuplicateEntityException extends Exception {
    public DuplicateEntityException(String message) {
        super(message);
    }
}
