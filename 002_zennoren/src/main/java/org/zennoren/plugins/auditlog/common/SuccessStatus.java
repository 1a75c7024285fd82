package org.zennoren.plugins.auditlog.common;

/**
 * Whether the audited action succeeded.
 */
public enum SuccessStatus {
    SUCCESS, FAILURE
}
