package org.zennoren.plugins.files;

/**
 * A file was larger than the limit its upload allowed; nothing of it is kept.
 */
public class SizeLimitExceededException extends FileOperationException {
    public SizeLimitExceededException(String message) {
        super(message);
    }
}
