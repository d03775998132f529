/*
 * Defines the operations for stored delegation rules. Each rule ties a set of user keys and a set
 * of access groups to the delegated groups they may manage. The interface covers create, edit,
 * delete and list, plus looking up the rules that apply to one user, shaped as edit or read
 * actions.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.GroupPermission;

import java.util.Collection;
import java.util.List;

import javax.xml.bind.ValidationException;

public interface GroupPermissionManager {
    Collection<GroupPermission> getGroupPermissions() throws SecurityException;

    /**
     * users and groupsNamesAccess are the holders of the rule. groups are the delegated groups
     * those holders may manage.
     */
    GroupPermission addGroupPermission(List<ApplicationUser> users, Collection<Group> groupsNamesAccess, Collection<Group> groups) throws SecurityException;

    GroupPermission editGroupPermission(int groupPermissionId, List<ApplicationUser> users,
                                        Collection<Group> groupsNamesAccess, Collection<Group> groups) throws SecurityException, ValidationException;

    void deleteGroupPermission(int groupPermissionId) throws SecurityException;

    Collection<GroupPermission> getAll();

    /**
     * Returns the same entries as the edit lookup, relabelled as read actions.
     */
    List<AccessActionsDto> getPermissionsForReadCommonGroups(ApplicationUser user) throws SecurityException;
    List<AccessActionsDto> getPermissionsForEditCommonGroups(ApplicationUser user) throws SecurityException;

}
