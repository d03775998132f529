/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.application;

import com.atlassian.crowd.embedded.api.Group;

import java.util.Set;

public interface ApplicationRoleManager {
    Set<Group> getGroupsForLicensedRoles();
}
