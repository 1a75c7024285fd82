/*
 * Static guard that throws IllegalArgumentException with "Missing or invalid license" unless the
 * given license check reports a valid license.
 */
package org.zennoren.plugins.mcp;

import com.google.common.base.Preconditions;

import org.zennoren.plugins.license.LicenseCheck;

public class McpLicenseCheck {
    private McpLicenseCheck() {
    }

    public static void checkLicense(LicenseCheck licenseCheck) {
        Preconditions.checkArgument(licenseCheck.isValid(), "Missing or invalid license");
    }
}
