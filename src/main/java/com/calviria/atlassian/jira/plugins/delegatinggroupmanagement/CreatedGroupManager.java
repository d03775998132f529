/*
 * Declares operations on records of groups made under create-group grants. Each record links a
 * group name to the IDs of the grants it was created under. getGroupsCreated returns names, and
 * getGroupsCreatedRaw returns the records themselves.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.jira.user.ApplicationUser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.GroupDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ResultOfCheckPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreatedGroups;

import java.util.List;

public interface CreatedGroupManager {

	CreatedGroups create(ApplicationUser user, GroupDto groupDto, ResultOfCheckPermission checkPermission);

	CreatedGroups updateLinkedPermissions(ApplicationUser user, GroupDto groupDto, ResultOfCheckPermission checkPermission);

	CreatedGroups getCreatedGroups(GroupDto groupDto);

	List<CreatedGroups> getAll();

	void delete(String groupName, ResultOfCheckPermission checkPermission);

	List<String> getGroupsCreated(long createGPermissionId);

	List<CreatedGroups> getGroupsCreatedRaw(long createGPermissionId);

	/**
	 * Takes a grant ID and removes it from every record that links to it.
	 */
	void updateGroupLinksAfterDeletePermission(ApplicationUser user, long createGPermissionId);

}
