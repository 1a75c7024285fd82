// Stand-in for the host server's quick-jump search: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.quickjump;

import org.zennoren.plugins.views.search.permissions.SearchUser;

/** An entity type the quick-jump search looks in: its collection, and who may see an entry. */
public record QuickJumpProvider(String type, String collectionName, PermissionCheck permissionCheck) {
    public static QuickJumpProvider create(String type, String collectionName, PermissionCheck permissionCheck) {
        return new QuickJumpProvider(type, collectionName, permissionCheck);
    }

    /**
     * An entity type whose entries are searched in the given fields; its collection is the one the
     * entity class names in a COLLECTION_NAME constant, and a user sees an entry with the read
     * permission of the type's plural ("investigation" -> "investigations:read:ID").
     */
    public static QuickJumpProvider create(String type, Class<?> entityClass, java.util.List<String> searchFields) {
        String collectionName;
        try {
            collectionName = (String) entityClass.getField("COLLECTION_NAME").get(null);
        } catch (ReflectiveOperationException e) {
            collectionName = type + "s";
        }
        return new QuickJumpProvider(type, collectionName, (id, user) -> user.isPermitted(type + "s:read", id));
    }

    @FunctionalInterface
    public interface PermissionCheck {
        boolean isPermitted(String id, SearchUser user);
    }
}
