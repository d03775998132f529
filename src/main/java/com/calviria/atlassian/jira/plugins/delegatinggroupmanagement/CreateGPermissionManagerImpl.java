/*
 * Stores and queries the grants that let chosen users, or members of chosen groups, create groups.
 * Each grant is an ActiveObjects CreateGPermission row holding a comma-joined list of user keys, a
 * comma-joined list of group names and a name. create, edit and delete check the licence first,
 * write inside an ActiveObjects transaction and then send a JSON-like before/after snapshot to
 * AuditLogService. getCreateCommonGroupsPermissionsForUser turns the grants that match a user into
 * access reasons. getAccessForCreateCommonGroups wraps those reasons for permission checks, and
 * getGroupPermissionsForCreateGroups uses them to pick which grants to list, each with the groups
 * CreatedGroupManager reports as made under it.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing.AuditLogService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsMultipleReasonsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessReasonDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ActionType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.CreateGPermissionDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreateGPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.java.ao.Query;

public class CreateGPermissionManagerImpl implements CreateGPermissionManager {

	private final ActiveObjects ao;
	private final LicenseServiceDGM licenseServiceDGM;
	private final GroupManager groupManager;
	private final UserUtils userUtils;
	private final CreatedGroupManager createdGroupManager;
	private final AuditLogService auditLogService;

	public CreateGPermissionManagerImpl(ActiveObjects ao, LicenseServiceDGM licenseServiceDGM, GroupManager groupManager,
			UserUtils userUtils, CreatedGroupManager createdGroupManager, AuditLogService auditLogService) {
		this.ao = ao;
		this.licenseServiceDGM = licenseServiceDGM;
		this.groupManager = groupManager;
		this.userUtils = userUtils;
		this.createdGroupManager = createdGroupManager;
		this.auditLogService = auditLogService;
	}

	@Override
	public Set<AccessReasonDto> getCreateCommonGroupsPermissionsForUser(ApplicationUser user)
			throws SecurityException {
		// Group membership is read before the transaction opens, and each group the user belongs
		// to later costs one query.
		String userKey = user.getKey();
		Collection<Group> groupsForUser = groupManager.getGroupsForUser(user);
		return ao.executeInTransaction(new TransactionCallback<Set<AccessReasonDto>>() {
			@Override
			public Set<AccessReasonDto> doInTransaction() {

				Set<AccessReasonDto> accessReasonDtos = new LinkedHashSet<>();

				// LIKE with the key wrapped in % only narrows the rows. For key bob it also
				// returns a row holding bobby,carol, and the exact check against the comma-split
				// list below drops that row.
				CreateGPermission[] permissionsByKey = ao.find(CreateGPermission.class,
						Query.select().where("USERS_KEYS LIKE ?", "%" + userKey + "%"));
				
				if (permissionsByKey != null) {
					for (CreateGPermission permission : permissionsByKey) {
						if (Utils.splitCommaString(permission.getUsersKeys()).contains(userKey)) {
							// Reasons for a grant that names the user directly carry the user,
							// while those found through groups below carry the group name instead.
							accessReasonDtos.add(new AccessReasonDto().setPermissionCreatedId(permission.getID()).setUser(new UserDto(user)));	
						}
					}
				}

				// There is one query per group, with the same LIKE-then-exact-match filtering
				// applied to the group name.
				for (Group group : groupsForUser) {
					CreateGPermission[] permissionsByGroup = ao.find(CreateGPermission.class,
							Query.select().where("GROUPS_NAMES_ACCESS LIKE ?", "%" + group.getName() + "%"));

					if (permissionsByGroup != null) {
						for (CreateGPermission permission : permissionsByGroup) {
							if (Utils.splitCommaString(permission.getGroupsNamesAccess()).contains(group.getName())) {
								accessReasonDtos.add(new AccessReasonDto().setPermissionCreatedId(permission.getID()).setGroup(group.getName()));	
							}
						}
					}
				}

				return accessReasonDtos;
			}
		});
	}

	@Override
	public Collection<CreateGPermissionDto> getGroupPermissionsForCreateGroups(ApplicationUser loggedInUser) {
		// The set keeps insertion order, so grants come out in the order getAll returns them.
		Set<CreateGPermissionDto> createGPermissionDtos = new LinkedHashSet<>();
		if (loggedInUser == null) {
			return createGPermissionDtos;
		}
		Set<AccessReasonDto> createCommonGroupsPermissionsForUser = getCreateCommonGroupsPermissionsForUser(loggedInUser);
		List<CreateGPermission> all = getAll();
		for (CreateGPermission createGPermission : all) {

			// A grant is kept only if some access reason points at its ID. getID is boxed as Long
			// because Objects.equals between a Long and an Integer is always false.
			Optional<AccessReasonDto> any = createCommonGroupsPermissionsForUser.stream()
					.filter(accessReasonDto -> Objects.equals(accessReasonDto.getPermissionCreatedId(),
							Long.valueOf(createGPermission.getID())))
					.findAny();

			if (any.isPresent()) {
				CreateGPermissionDto createGPermissionDto = new CreateGPermissionDto(createGPermission, userUtils);
				List<String> groupsCreated = createdGroupManager.getGroupsCreated(createGPermission.getID());
				createGPermissionDto.setCreatedGroups(groupsCreated);
				createGPermissionDtos.add(createGPermissionDto);
			}

		}
		return createGPermissionDtos;
	}

	@Override
	public CreateGPermission create(List<ApplicationUser> users, Collection<Group> groups, String name) {
		// The licence is checked before any input is read or stored.
		licenseServiceDGM.checkLicense();
		List<String> usersKeys = new ArrayList<>(users.size());
		for (ApplicationUser user : users) {
			usersKeys.add(user.getKey());
		}
		// The case-insensitive sort gives a stable stored form: keys bob and Alice are stored as
		// Alice,bob.
		usersKeys.sort(String.CASE_INSENSITIVE_ORDER);
		String usersKeysAsString = String.join(",", usersKeys);

		List<String> groupsNamesAccessStrings = new ArrayList<>(groups.size());
		for (Group group : groups) {
			groupsNamesAccessStrings.add(group.getName());
		}
		groupsNamesAccessStrings.sort(String.CASE_INSENSITIVE_ORDER);
		String groupsNamesAccessAsString = String.join(",", groupsNamesAccessStrings);

		// The row is created, filled and saved in one transaction. The audit entry is built from
		// the returned entity afterwards, so it carries the ID the store assigned.
		CreateGPermission createGPermission = ao.executeInTransaction(new TransactionCallback<CreateGPermission>() {
			@Override
			public CreateGPermission doInTransaction() {
				CreateGPermission permission = ao.create(CreateGPermission.class);
				permission.setUsersKeys(usersKeysAsString);
				permission.setGroupsNamesAccess(groupsNamesAccessAsString);
				permission.setName(name);
				permission.save();
				return permission;
			}
		});

		String newValue = getValueForAuditLog(createGPermission);
		auditLogService.recordLogNewCreateGroupPermission(newValue);

		return createGPermission;
	}

	/**
	 * Fields that are zero, null or empty are left out, and a separator is added only when the
	 * builder already holds more than the opening brace. For id 5, name Team, users a,b and no
	 * groups, the result is {"id":"5", "name":"Team", "adminUsers":"a,b"}.
	 */
	private String getValueForAuditLog(CreateGPermission createGPermission) {

		if (createGPermission == null) {
			return null;
		}

		StringBuilder result = new StringBuilder("{");
		if (createGPermission.getID() != 0) {
			result.append("\"id\":\"").append(createGPermission.getID()).append("\"");
		}

		if (createGPermission.getName() != null) {
			if (result.length() > 1) {
				result.append(", ");
			}
			result.append("\"name\":").append("\"").append(createGPermission.getName()).append("\"");
		}

		if (createGPermission.getUsersKeys() != null && !createGPermission.getUsersKeys().isEmpty()) {
			if (result.length() > 1) {
				result.append(", ");
			}
			result.append("\"adminUsers\":").append("\"").append(createGPermission.getUsersKeys()).append("\"");
		}

		if (createGPermission.getGroupsNamesAccess() != null && !createGPermission.getGroupsNamesAccess().isEmpty()) {
			if (result.length() > 1) {
				result.append(", ");
			}
			result.append("\"adminGroups\":").append("\"").append(createGPermission.getGroupsNamesAccess()).append("\"");
		}

		result.append("}");

		return result.toString();
	}

	@Override
	public CreateGPermission edit(int groupPermissionId, List<ApplicationUser> users,
			Collection<Group> groups, String name) {
		licenseServiceDGM.checkLicense();

		List<String> stringNames = new ArrayList<>(users.size());
		for (ApplicationUser user : users) {
			stringNames.add(user.getKey());
		}
		stringNames.sort(String.CASE_INSENSITIVE_ORDER);
		String usersKeys = String.join(",", stringNames);

		List<String> groupsNamesAccessStrings = new ArrayList<>(groups.size());
		for (Group group : groups) {
			groupsNamesAccessStrings.add(group.getName());
		}
		groupsNamesAccessStrings.sort(String.CASE_INSENSITIVE_ORDER);
		String groupsNamesAccessAsString = String.join(",", groupsNamesAccessStrings);

		// An id of 0 is treated as not found without querying the store.
		CreateGPermission createGPermission = null;
		if (groupPermissionId != 0) {
			createGPermission = ao.executeInTransaction(() -> ao.get(CreateGPermission.class, groupPermissionId));
		}
		if (createGPermission == null) {
			throw new RuntimeException("not found created group permission by id:" + groupPermissionId);
		}

		// The old snapshot comes from this first read, before the write transaction replaces the
		// fields.
		String oldValue = getValueForAuditLog(createGPermission);

		CreateGPermission updatedCreateGPermission = ao.executeInTransaction(new TransactionCallback<CreateGPermission>() {
			@Override
			public CreateGPermission doInTransaction() {
				// The row is fetched again inside the write transaction. All three fields are
				// overwritten, so callers must pass the full user, group and name values rather
				// than only what changed.
				CreateGPermission groupPermission = ao.get(CreateGPermission.class, groupPermissionId);
				groupPermission.setUsersKeys(usersKeys);
				groupPermission.setGroupsNamesAccess(groupsNamesAccessAsString);
				groupPermission.setName(name);
				groupPermission.save();
				return groupPermission;
			}
		});

		String newValue = getValueForAuditLog(updatedCreateGPermission);
		auditLogService.recordLogEditCreateGroupPermission(oldValue, newValue);

		return updatedCreateGPermission;
	}


	@Override
	public void delete(ApplicationUser user, int id) {
		licenseServiceDGM.checkLicense();

		CreateGPermission createGPermission = null;
		if (id != 0) {
			createGPermission = ao.executeInTransaction(() -> ao.get(CreateGPermission.class, id));
		}
		if (createGPermission == null) {
			throw new RuntimeException("not found created group permission by id:" + id);
		}

		String oldValue = getValueForAuditLog(createGPermission);

		// The row is looked up again and deleted only if it is still present. The audit entry is
		// written with the old snapshot either way.
		ao.executeInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction() {
				CreateGPermission groupPermission = ao.get(CreateGPermission.class, id);
				if (groupPermission != null) {
					ao.delete(groupPermission);
				}
				return null;
			}
		});

		auditLogService.recordLogDeleteCreateGroupPermission(oldValue);
	}

	/**
	 * Returns null for a null user and also when no grant applies. Otherwise it wraps every reason
	 * under the createCommonGroups action.
	 */
	@Override
	public AccessActionsMultipleReasonsDto getAccessForCreateCommonGroups(ApplicationUser user) {
		if (user == null) {
			return null;
		} else {
			Set<AccessReasonDto> createCommonGroupsPermissionsForUser = getCreateCommonGroupsPermissionsForUser(user);
			if (createCommonGroupsPermissionsForUser != null && !createCommonGroupsPermissionsForUser.isEmpty()) {
				return new AccessActionsMultipleReasonsDto(ActionType.createCommonGroups,
						createCommonGroupsPermissionsForUser);
			} else {
				return null;
			}
		}
	}

	@Override
	public List<CreateGPermission> getAll() {
		CreateGPermission[] createGPermissions = ao.executeInTransaction(new TransactionCallback<CreateGPermission[]>() {
			@Override
			public CreateGPermission[] doInTransaction() {
				return ao.find(CreateGPermission.class);
			}
		});
		// A null or empty result becomes a new modifiable ArrayList, while Arrays.asList gives a
		// fixed-size list backed by the array.
		if (createGPermissions == null || createGPermissions.length == 0) {
			return new ArrayList<>();
		}
		return Arrays.asList(createGPermissions);
	}
}
