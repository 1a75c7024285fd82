// Stand-in for the host server's quick-jump search: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.quickjump;

import org.zennoren.plugins.views.search.permissions.SearchUser;

/** An entity type the quick-jump search looks in: its collection, and who may see an entry. */
public record QuickJumpProvider(String type, String collectionName, PermissionCheck permissionCheck) {
    public static QuickJumpProvider create(String type, String collectionName, PermissionCheck permissionCheck) {
        return new QuickJumpProvider(type, collectionName, permissionCheck);
    }

    @FunctionalInterface
    public interface PermissionCheck {
        boolean isPermitted(String id, SearchUser user);
    }
}
