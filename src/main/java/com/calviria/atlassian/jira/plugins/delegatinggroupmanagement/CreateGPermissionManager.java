/*
 * Defines the storage contract for create-group permissions, which are named records of users and
 * groups identified by an int ID. The create-group REST resource calls create, edit, delete and
 * getAll, while the other methods answer which create-group permissions and access reasons apply
 * to a given user.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.user.ApplicationUser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsMultipleReasonsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessReasonDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.CreateGPermissionDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreateGPermission;

import java.util.Collection;
import java.util.List;

public interface CreateGPermissionManager
{
	CreateGPermission create(List<ApplicationUser> users, Collection<Group> groups, String name);

    CreateGPermission edit(int id, List<ApplicationUser> users, Collection<Group> groups, String name);

    /**
     * Delete takes the acting user as well as the ID, and the REST resource passes the user
     * returned by its admin check.
     */
    void delete(ApplicationUser user, int id);

	AccessActionsMultipleReasonsDto getAccessForCreateCommonGroups(ApplicationUser user);

	List<CreateGPermission> getAll();

	Collection<AccessReasonDto> getCreateCommonGroupsPermissionsForUser(ApplicationUser user);

	Collection<CreateGPermissionDto> getGroupPermissionsForCreateGroups(ApplicationUser user);

}
