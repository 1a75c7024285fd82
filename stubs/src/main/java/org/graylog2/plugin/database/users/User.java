// Stand-in for the host server's user type: the server that loads the plug-ins is not part of this project.
package org.graylog2.plugin.database.users;

public interface User extends org.graylog2.plugin.database.Persisted {
    String getId();

    String getName();

    /** The user's time zone; null when the user has set none. */
    default org.joda.time.DateTimeZone getTimeZone() {
        return null;
    }

    /** Whether this is the server's own local administrator (configured in the settings, not stored); a stored user is not. */
    default boolean isLocalAdmin() {
        return false;
    }

    /** Null when the user has no e-mail address. */
    default String getEmail() {
        return null;
    }

    default String getFullName() {
        return getName();
    }

    /** The ids of the user's roles. */
    default java.util.Set<String> getRoleIds() {
        return java.util.Set.of();
    }

    default void setRoleIds(java.util.Set<String> roleIds) {
        throw new UnsupportedOperationException("The roles of this user cannot be changed");
    }

    /** Whether the account is used by a program rather than a person; a plain user is not. */
    default boolean isServiceAccount() {
        return false;
    }

    /** A plain user is enabled. */
    default AccountStatus getAccountStatus() {
        return AccountStatus.ENABLED;
    }

    enum AccountStatus {
        ENABLED, DISABLED, DELETED
    }
}
