/*
 * Keeps one ActiveObjects CreatedGroups row per group created through create-group grants, storing
 * the group name and the encoded list of grant IDs that allowed it. create derives the IDs from a
 * permission check result and either inserts a row or, when one already exists for the name, hands
 * off to updateLinkedPermissions to replace its IDs. Inserts, updates and deletes each record an
 * AuditLogService entry. Lookups scan all rows in memory, and getGroupsCreatedRaw also leaves out
 * rows whose group no longer exists in Jira. updateGroupLinksAfterDeletePermission is the clean-up
 * path after a grant is removed.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing.AuditLogService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsMultipleReasonsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessReasonDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.GroupDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ResultOfCheckPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreatedGroups;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CreatedGroupManagerImpl implements CreatedGroupManager {

	private final ActiveObjects ao;
	private final LicenseServiceDGM licenseServiceDGM;
	private final GroupManager groupManager;
	private final AuditLogService auditLogService;

	public CreatedGroupManagerImpl(ActiveObjects ao, LicenseServiceDGM licenseServiceDGM, GroupManager groupManager,
			AuditLogService auditLogService) {
		this.ao = ao;
		this.licenseServiceDGM = licenseServiceDGM;
		this.groupManager = groupManager;
		this.auditLogService = auditLogService;
	}

	@Override
	public CreatedGroups create(ApplicationUser user, GroupDto groupDto, ResultOfCheckPermission checkPermission) {
		licenseServiceDGM.checkLicense();

		// No row is written unless the check granted access through at least one permission.
		if (checkPermission == null || !checkPermission.isHasPermission() || checkPermission.getPermissions().isEmpty()) {
			return null;
		}

		// Collects IDs from every access reason across every action, deduplicated in first-seen
		// order; reasons without a grant ID are ignored.
		Set<Long> ids = new LinkedHashSet<>();
		for (AccessActionsMultipleReasonsDto accessActionsMultipleReasonsDto : checkPermission.getPermissions()) {
			for (AccessReasonDto accessReasonDto : accessActionsMultipleReasonsDto.getAccessReasons()) {
				if (accessReasonDto.getPermissionCreatedId() != null) {
					ids.add(accessReasonDto.getPermissionCreatedId());
				}
			}
		}

		String stringIds = StringParser.listLongToString(new ArrayList<>(ids));
		// When the caller names grant IDs, only those also found in the check are kept. Reasons
		// giving 3 and 7 with requested 7 and 9 leave just 7, and an empty requested list leaves
		// none.
		if (groupDto.getPermissionIds() != null) {
			stringIds = StringParser.listLongToString(ids.stream().filter(id -> groupDto.getPermissionIds().contains(id)).collect(Collectors.toList()));
		}
		String finalStringIds = stringIds;

		CreatedGroups createdGroups = getCreatedGroups(groupDto);
		if (createdGroups != null) {

			// For an existing record, the Jira group must still exist. The narrowed IDs are put on
			// the DTO because updateLinkedPermissions stores exactly what the DTO carries.
			if (!groupManager.groupExists(groupDto.getName())) {
				return null;
			}

			groupDto.setPermissionIds(StringParser.stringToListLong(finalStringIds));
			return updateLinkedPermissions(user, groupDto, checkPermission);
		} else {
			createdGroups = ao.executeInTransaction(new TransactionCallback<CreatedGroups>() {
				@Override
				public CreatedGroups doInTransaction() {
					CreatedGroups createdGroup = ao.create(CreatedGroups.class);
					createdGroup.setGroupName(groupDto.getName());
					createdGroup.setCreateGPermissionIds(finalStringIds);
					createdGroup.save();

					return createdGroup;
				}
			});

			if (createdGroups != null) {
				// The old-permissions argument is null because no record existed before this one.
				auditLogService.recordLogCreateCommonGroup(createdGroups.getGroupName(), null, createdGroups.getCreateGPermissionIds(), checkPermission);
			}

			return createdGroups;
		}
	}

	@Override
	public CreatedGroups updateLinkedPermissions(ApplicationUser user, GroupDto groupDto, ResultOfCheckPermission checkPermission) {
		licenseServiceDGM.checkLicense();

		if (checkPermission == null || !checkPermission.isHasPermission()) {
			return null;
		}

		// IDs come from the DTO only, not from checkPermission, deduplicated in order. A null list
		// stores the encoding of no IDs.
		Set<Long> ids = new LinkedHashSet<>();
		if (groupDto.getPermissionIds() != null) {
			ids.addAll(groupDto.getPermissionIds());
		}

		String stringIds = StringParser.listLongToString(new ArrayList<>(ids));

		CreatedGroups createdGroup = getCreatedGroups(groupDto);

		if (createdGroup == null) {
			return null;
		}

		// The previous ID list is captured before it is overwritten, for the audit entry.
		String oldPermissions = createdGroup.getCreateGPermissionIds();

		createdGroup.setCreateGPermissionIds(stringIds);
		createdGroup.save();

		if (createdGroup != null) {
			auditLogService.recordLogUpdateCommonGroup(createdGroup.getGroupName(), oldPermissions, createdGroup.getCreateGPermissionIds(), checkPermission);
		}

		return createdGroup;
	}

	@Override
	public CreatedGroups getCreatedGroups(GroupDto groupDto) {

		// A null, blank or missing name never matches any record.
		if (groupDto == null || groupDto.getName() == null || groupDto.getName().trim().isEmpty()) {
			return null;
		}

		return ao.executeInTransaction(new TransactionCallback<CreatedGroups>() {
			@Override
			public CreatedGroups doInTransaction() {
				// Reads every row and compares names exactly and case-sensitively; the first match
				// is returned.
				CreatedGroups[] allCreatedGroups = ao.find(CreatedGroups.class);

				if (allCreatedGroups == null) {
					return null;
				}
				for (CreatedGroups createdGroup : allCreatedGroups) {
					if (Objects.equals(groupDto.getName(), createdGroup.getGroupName())) {
						return createdGroup;
					}
				}
				return null;
			}
		});

	}

	@Override
	public List<CreatedGroups> getAll() {
		licenseServiceDGM.checkLicense();
		CreatedGroups[] groupPermissions = ao.executeInTransaction(new TransactionCallback<CreatedGroups[]>() {
			@Override
			public CreatedGroups[] doInTransaction() {
				return ao.find(CreatedGroups.class);
			}
		});
		return Arrays.asList(groupPermissions);
	}

	@Override
	public void delete(String groupName, ResultOfCheckPermission checkPermission) {
		licenseServiceDGM.checkLicense();

		// Every record with that name is removed, each in its own transaction together with its
		// audit entry.
		List<CreatedGroups> all = getAll();
		for (CreatedGroups createdGroups : all) {
			if (Objects.equals(groupName, createdGroups.getGroupName())) {
				ao.executeInTransaction(new TransactionCallback<Void>() {
					@Override
					public Void doInTransaction() {
						ao.delete(createdGroups);

						auditLogService.recordLogDeleteInformationAboutCreatedGroup(groupName, checkPermission);

						return null;
					}
				});

			}
		}

	}

	@Override
	public List<String> getGroupsCreated(long createGPermissionId) {
		List<CreatedGroups> groupsCreatedRaw = getGroupsCreatedRaw(createGPermissionId);

		if (groupsCreatedRaw == null) {
			return new ArrayList<>();
		}
		// Names are deduplicated before Utils.sortStrings orders them.
		Set<String> groupNames = new LinkedHashSet<>();
		for (CreatedGroups createdGroups : groupsCreatedRaw) {
			groupNames.add(createdGroups.getGroupName());
		}

		return Utils.sortStrings(groupNames);
	}

	@Override
	public List<CreatedGroups> getGroupsCreatedRaw(long createGPermissionId) {
		List<CreatedGroups> all = getAll();
		if (all == null) {
			return new ArrayList<>();
		}

		List<CreatedGroups> linkedCreatedGroups = new ArrayList<>();
		for (CreatedGroups createdGroups : all) {
			// A record counts as linked when its decoded ID list contains the grant ID and its
			// group still exists in Jira. Records for groups that no longer exist are skipped, not
			// deleted.
			if (StringParser.stringToListLong(createdGroups.getCreateGPermissionIds()).contains(createGPermissionId)) {
					if (groupManager.groupExists(createdGroups.getGroupName())) {
						linkedCreatedGroups.add(createdGroups);
					}
			}
		}

		return linkedCreatedGroups;
	}

	@Override
	public void updateGroupLinksAfterDeletePermission(ApplicationUser user, long createGPermissionId) {
		List<CreatedGroups> groupsCreatedRaw = getGroupsCreatedRaw(createGPermissionId);
		for (CreatedGroups createdGroups : groupsCreatedRaw) {
			GroupDto groupDto = new GroupDto();
			groupDto.setName(createdGroups.getGroupName());

			List<Long> ids = StringParser.stringToListLong(createdGroups.getCreateGPermissionIds());

			// Removes only the deleted grant's ID: links 2 and 5 become just 2 when grant 5 goes.
			// A record left with no IDs is kept, holding an empty list.
			groupDto.setPermissionIds(ids.stream().filter(id -> !Objects.equals(id, createGPermissionId)).collect(Collectors.toList()));
			// Each remaining list is written through updateLinkedPermissions, which also records
			// the audit entry. It is passed a ResultOfCheckPermission built here rather than one
			// from a user check.
			updateLinkedPermissions(user, groupDto, new ResultOfCheckPermission(true));
		}
	}
}
