/*
 * Decides whether the logged-in Jira user is an administrator. `checkJiraAdmin` throws a
 * SecurityException for non-admins, while the boolean overloads let callers branch instead. The
 * no-argument forms read the user from `JiraAuthenticationContext`; the user overload checks any
 * given user.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;

public class DGroupPermissionChecker {
    protected final JiraAuthenticationContext jiraAuthenticationContext;
    protected final GlobalPermissionManager globalPermissionManager;
    protected final GroupManager groupManager;
    protected final I18nHelper i18nHelper;

    public DGroupPermissionChecker(JiraAuthenticationContext jiraAuthenticationContext,
                                   GlobalPermissionManager globalPermissionManager, GroupManager groupManager, I18nHelper i18nHelper) {
        this.jiraAuthenticationContext = jiraAuthenticationContext;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManager = groupManager;
        this.i18nHelper = i18nHelper;
    }

    /**
     * Throws a SecurityException with no message; anonymous requests are refused too, since a null
     * user is not an admin.
     */
    public void checkJiraAdmin() {
        if (!isJiraAdmin()) {
            throw new SecurityException();
        }
    }

    /**
     * Looks up the current user on each call, so the answer follows whoever is logged in for this
     * request.
     */
    public boolean isJiraAdmin() {
        ApplicationUser currentUser = getCurrentUser();
        return isJiraAdmin(currentUser);
    }

    public ApplicationUser getCurrentUser() {
        return jiraAuthenticationContext.getLoggedInUser();
    }

    /**
     * Either SYSTEM_ADMIN or ADMINISTER is enough. A null user short-circuits to false before the
     * permission manager is consulted.
     */
    public boolean isJiraAdmin(ApplicationUser user) {
        return user != null && (globalPermissionManager.hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user) || globalPermissionManager.hasPermission(GlobalPermissionKey.ADMINISTER, user));
    }

}
