/*
 * Looks up the Views Manager role by name and the report user by the configured name. It aborts
 * with a RuntimeException if either one is missing. Otherwise it adds the role's id to the user's
 * role ids and saves the user, but only when that set actually grows. The two private lookups turn
 * a not-found result into an empty Optional: an exception in the role case, a null in the user
 * case.
 */
package org.zennoren.plugins.report.migrations;

import com.google.common.collect.Sets;

import jakarta.inject.Inject;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.zennoren.plugins.report.configuration.ReportPluginConfiguration;
import org.graylog2.database.NotFoundException;
import org.graylog2.migrations.Migration;
import org.graylog2.plugin.database.ValidationException;
import org.graylog2.plugin.database.users.User;
import org.graylog2.shared.users.Role;
import org.graylog2.shared.users.UserService;
import org.graylog2.users.RoleService;

/**
 * This migration adds the Role "Views Manager" to the report user.
 */
public class V20191112121416_MakeReportUserViewsManager extends Migration {

    private final RoleService roleService;
    private final UserService userService;
    private final String reportUserName;

    @Inject
    public V20191112121416_MakeReportUserViewsManager(ReportPluginConfiguration pluginConfiguration,
                                                      RoleService roleService,
                                                      UserService userService) {
        // The user name comes from the plugin configuration at construction time.
        this.reportUserName = pluginConfiguration.getUser();
        this.roleService = roleService;
        this.userService = userService;
    }

    @Override
    public ZonedDateTime createdAt() {
        return ZonedDateTime.parse("2019-11-12T12:14:16Z");
    }

    @Override
    public void upgrade() {
        Role viewsManager = retrieveViewsManagerRole()
                .orElseThrow(() -> new RuntimeException("Unable to find Views Manager role, skipping migration."));

        User reportUser = retrieveReportUser()
                .orElseThrow(() -> new RuntimeException("Unable to find Report user, skipping migration."));

        // Sets.union gives the current ids plus the role id. If the user already holds the role,
        // the union equals the original set and the method returns without saving, so a rerun
        // changes nothing.
        Set<String> newRoleIds = Sets.union(reportUser.getRoleIds(), Collections.singleton(viewsManager.getId()));

        if (newRoleIds.equals(reportUser.getRoleIds())) {
            return;
        }

        reportUser.setRoleIds(newRoleIds);
        try {
            userService.save(reportUser);
        } catch (ValidationException e) {
            // A ValidationException from saving is rethrown unchecked with its cause attached, so
            // the migration fails instead of carrying on.
            throw new RuntimeException("Unable to add Views Manager Role to reporting user: ", e);
        }
    }

    private Optional<User> retrieveReportUser() {
        // A null from userService.load becomes an empty Optional.
        return Optional.ofNullable(userService.load(reportUserName));
    }

    private Optional<Role> retrieveViewsManagerRole() {
        Optional<Role> viewsManagerRole;
        try {
            // A NotFoundException from roleService.load is mapped to an empty Optional, matching
            // how a missing user is handled.
            viewsManagerRole = Optional.of(roleService.load("Views Manager"));
        } catch (NotFoundException e) {
            viewsManagerRole = Optional.empty();
        }
        return viewsManagerRole;
    }

}
