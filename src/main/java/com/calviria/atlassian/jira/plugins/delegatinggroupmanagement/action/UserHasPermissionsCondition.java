/*
 * Web fragment condition that shows its element only to logged-in users while the plugin license
 * is valid.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action;

import com.atlassian.jira.plugin.webfragment.conditions.AbstractWebCondition;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.user.ApplicationUser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.GroupPermissionManager;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;

public class UserHasPermissionsCondition extends AbstractWebCondition {

    private final GroupPermissionManager groupPermissionManager;
    private final LicenseServiceDGM licenseServiceDGM;

    public UserHasPermissionsCondition(GroupPermissionManager groupPermissionManager, LicenseServiceDGM licenseServiceDGM) {
        this.groupPermissionManager = groupPermissionManager;
        this.licenseServiceDGM = licenseServiceDGM;
    }

    @Override
    public boolean shouldDisplay(ApplicationUser user, JiraHelper helper) {
        // Anonymous users are rejected first, so the license service is only queried for logged-in
        // users.
        if (user == null) {
            return false;
        }
        // An invalid license hides the element for every user, admins included.
        if (!licenseServiceDGM.getLicenseStatus().isValid()) {
            return false;
        }
        return true;
    }
}
