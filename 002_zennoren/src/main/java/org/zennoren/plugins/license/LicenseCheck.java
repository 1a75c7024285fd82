/*
 * Contract for a single yes-or-no answer on whether a license holds.
 */
package org.zennoren.plugins.license;

public interface LicenseCheck {
    boolean isValid();
}
