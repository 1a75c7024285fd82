/*
 * Lists three index actions: none, close or delete.
 */
package org.zennoren.plugins.archive.job;

public enum IndexAction {
    NONE,
    CLOSE,
    DELETE
}
