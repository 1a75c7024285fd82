// Stand-in for the host server's permission type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.security;

public record Permission(String permission, String description) {
    public static Permission create(String permission, String description) {
        return new Permission(permission, description);
    }

    // Which share capability (view, manage, own) on a GRN type implies the permission: the host resolves
    // shares to permissions; this stand-in checks permissions as given, so these keep the permission as it is.
    public Permission withViewCapabilityFor(org.zennoren.grn.GRNType grnType) {
        return this;
    }

    public Permission withManageCapabilityFor(org.zennoren.grn.GRNType grnType) {
        return this;
    }

    public Permission withOwnCapabilityFor(org.zennoren.grn.GRNType grnType) {
        return this;
    }
}
