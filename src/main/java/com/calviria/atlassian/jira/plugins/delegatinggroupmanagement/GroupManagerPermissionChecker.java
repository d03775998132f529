/*
 * Gives the rest of the plugin its access checks, based on the logged-in Jira user, Jira global
 * permissions and the plugin licence. The boolean checks return false for an anonymous user. The
 * check methods throw SecurityException instead. The combined check runs its steps in a fixed
 * order: login, then licence, then admin rights. So the first failing step decides which exception
 * the caller sees. It also passes group lookups for the current user through to Jira's
 * GroupManager.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupManagerPermissionChecker {

    protected final JiraAuthenticationContext jiraAuthenticationContext;
    protected final GlobalPermissionManager globalPermissionManager;
    protected final GroupManager groupManager;
    protected final I18nHelper i18nHelper;
    private final LicenseServiceDGM licenseServiceDGM;

    @Autowired
    public GroupManagerPermissionChecker(JiraAuthenticationContext jiraAuthenticationContext, GlobalPermissionManager globalPermissionManager,
                                         GroupManager groupManager, I18nHelper i18nHelper, LicenseServiceDGM licenseServiceDGM) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
        this.i18nHelper = i18nHelper;
        this.licenseServiceDGM = licenseServiceDGM;
    }

    /**
     * The throwing form of isJiraAdmin(). An anonymous user and a logged-in non-admin both get the
     * same SecurityException, which carries no message.
     */
    public void checkJiraAdmin() {
        if (!isJiraAdmin()) {
            throw new SecurityException();
        }
    }

    /**
     * Returns false for an anonymous session instead of throwing, so it is safe to use in view
     * logic.
     */
    public boolean isJiraAdmin() {
        ApplicationUser currentUser = getCurrentUser();
        if (currentUser == null) {
            return false;
        }
        return isJiraAdmin(currentUser);
    }

    public ApplicationUser getCurrentUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * Either global permission is enough: system admin or plain administer. A null user
     * short-circuits to false before the permission manager is called.
     */
    @SuppressWarnings("deprecation")
    public boolean isJiraAdmin(ApplicationUser user) {
        return user != null
                && (globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user)
                || globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER,
                user));
    }

    /**
     * Looks up group names for whoever is logged in at call time. The result is only as current as
     * the authentication context.
     */
    public Collection<String> getGroups() {
        return groupManager.getGroupNamesForUser(getCurrentUser());
    }

    public Collection<ApplicationUser> getUsersInGroup(String group) {
        return groupManager.getUsersInGroup(group);
    }

    /**
     * Login is checked before the licence. An anonymous caller gets a message-less
     * SecurityException, and a logged-in caller with an invalid licence gets "License not valid".
     * On success it returns the user, so callers need not fetch it again.
     */
    public ApplicationUser checkNullUserAndLicense() {
        ApplicationUser loggedInUser = jiraAuthenticationContext.getLoggedInUser();
        if (loggedInUser == null) {
            throw new SecurityException();
        }
        if (!licenseServiceDGM.getLicenseStatus().isValid()) {
            throw new SecurityException("License not valid");
        }
        return loggedInUser;
    }

    /**
     * The licence is validated before admin rights. A non-admin with an invalid licence therefore
     * sees the licence message, not the plain admin denial.
     */
    public ApplicationUser checkJiraAdminUserAndLicense() {
        ApplicationUser loggedInUser = checkNullUserAndLicense();
        if (loggedInUser == null) {
            throw new SecurityException();
        }
        if (!isJiraAdmin(loggedInUser)) {
            throw new SecurityException();
        }
        return loggedInUser;
    }

}
