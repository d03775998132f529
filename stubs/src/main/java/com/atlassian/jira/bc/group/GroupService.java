/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.bc.group;

import com.atlassian.jira.bc.JiraServiceContext;

import java.util.Collection;

public interface GroupService {
    boolean addUsersToGroups(JiraServiceContext context, Collection<String> groupNames, Collection<String> userNames);

    boolean removeUsersFromGroups(JiraServiceContext context, GroupRemoveChildMapper mapper);

    boolean validateDelete(JiraServiceContext context, String groupName, String swapGroup);

    boolean delete(JiraServiceContext context, String groupName, String swapGroup);
}
