/*
 * Checks a SearchUser's report permissions: read, update, delete, email and download per report
 * id, and create without an id. Each canX method asks the user whether the matching
 * "report:<action>" permission is granted for the id. Each checkX method calls its canX method and
 * throws PermissionException when the answer is false, so callers can use it as a guard before an
 * action.
 */
package org.zennoren.plugins.report;

import org.zennoren.plugins.report.api.ReportConfiguration;
import org.zennoren.plugins.views.search.errors.PermissionException;
import org.zennoren.plugins.views.search.permissions.SearchUser;

public class CheckReportPermissions {
    private final SearchUser searchUser;

    /**
     * Instances are only made through create, each bound to one user.
     */
    private CheckReportPermissions(SearchUser searchUser) {
        this.searchUser = searchUser;
    }

    public static CheckReportPermissions create(SearchUser searchUser) {
        return new CheckReportPermissions(searchUser);
    }

    public void checkRead(String reportId) {
        if (!canRead(reportId)) {
            throw new PermissionException("Action not allowed");
        }
    }

    public boolean canRead(String reportId) {
        return searchUser.isPermitted("report:read", reportId);
    }

    /**
     * Only the configuration's id is checked, so this gives the same answer as the string form for
     * that id.
     */
    public boolean canRead(ReportConfiguration reportConfiguration) {
        return canRead(reportConfiguration.id());
    }

    public void checkUpdate(String reportId) {
        if (!canUpdate(reportId)) {
            throw new PermissionException("Action not allowed");
        }
    }

    public boolean canUpdate(String reportId) {
        return searchUser.isPermitted("report:update", reportId);
    }

    public void checkDelete(String reportId) {
        if (!canDelete(reportId)) {
            throw new PermissionException("Action not allowed");
        }
    }

    public boolean canDelete(String reportId) {
        return searchUser.isPermitted("report:delete", reportId);
    }

    public void checkEmail(String reportId) {
        if (!canEmail(reportId)) {
            throw new PermissionException("Action not allowed");
        }
    }

    public boolean canEmail(String reportId) {
        return searchUser.isPermitted("report:email", reportId);
    }

    public void checkDownload(String reportId) {
        if (!canDownload(reportId)) {
            throw new PermissionException("Action not allowed");
        }
    }

    public boolean canDownload(String reportId) {
        return searchUser.isPermitted("report:download", reportId);
    }

    /**
     * Creation has no report yet, so the permission is checked without an instance id.
     */
    public boolean canCreate() {
        return searchUser.isPermitted("report:create");
    }

    /**
     * Unlike the other checks, this one throws with a message that names the missing create
     * permission.
     */
    public void checkCreate() {
        if (!canCreate()) {
            throw new PermissionException("You are not allowed to create new reports, missing permission.");
        }
    }
}
