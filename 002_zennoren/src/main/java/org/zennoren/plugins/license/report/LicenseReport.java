package org.zennoren.plugins.license.report;

/**
 * A license report sent to the license reporter. The version tells the receiver which report form
 * it holds.
 */
public abstract class LicenseReport {
    public abstract int version();
}
