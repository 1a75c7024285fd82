/*
 * Checked exception the storage services throw when a write is not acknowledged.
 */
package org.zennoren.plugins.customization.storage;

public class CustomizationStorageException extends Exception{

    public CustomizationStorageException(String msg) {
        super(msg);
    }

    public CustomizationStorageException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
