/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.security.groups;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.user.ApplicationUser;

import java.util.Collection;

public interface GroupManager {
    Group getGroup(String groupName);

    boolean groupExists(String groupName);

    Collection<ApplicationUser> getUsersInGroup(String groupName);

    Collection<ApplicationUser> getUsersInGroup(Group group);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    Collection<Group> getGroupsForUser(ApplicationUser user);

    Group createGroup(String groupName) throws OperationNotPermittedException, InvalidGroupException;
}
