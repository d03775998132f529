/*
 * Stores delegation rules as ActiveObjects GroupPermission rows. Each row keeps three comma-joined
 * strings: holder user keys, holder group names and delegated group names. Every database access
 * runs inside ao.executeInTransaction. Add, edit and delete run the licence check first. After
 * writing, they send a hand-built JSON-like snapshot to AuditLogService, which for edits includes
 * the before and after state. The per-user lookup finds rules that match the user's key or any of
 * the user's groups. It reports each match as an action carrying its delegated groups and the
 * reason it applies.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing.AuditLogService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessReasonDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ActionType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.GroupPermission;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.xml.bind.ValidationException;

import net.java.ao.Query;

public class GroupPermissionManagerImpl implements GroupPermissionManager {

    private final ActiveObjects ao;
    private final LicenseServiceDGM licenseServiceDGM;
    private final GroupManager groupManager;
    private final AuditLogService auditLogService;

    public GroupPermissionManagerImpl(ActiveObjects ao,
                                      LicenseServiceDGM licenseServiceDGM, GroupManager groupManager, AuditLogService auditLogService) {
        this.ao = ao;
        this.licenseServiceDGM = licenseServiceDGM;
        this.groupManager = groupManager;
        this.auditLogService = auditLogService;
    }


    @Override
    public Collection<GroupPermission> getGroupPermissions() throws SecurityException {
        // Reads every row in one transaction. Arrays.asList returns a fixed-size view, so callers
        // cannot add to or remove from it.
        GroupPermission[] groupPermissions = ao.executeInTransaction(new TransactionCallback<GroupPermission[]>() {
            @Override
            public GroupPermission[] doInTransaction() {
                return ao.find(GroupPermission.class);
            }
        });
        return Arrays.asList(groupPermissions);
    }

    @Override
    public GroupPermission addGroupPermission(List<ApplicationUser> users,
                                              Collection<Group> groupsNamesAccess, Collection<Group> groups) throws SecurityException {
        // The licence check comes first, so no keys are built, no row is written and no audit
        // entry is recorded if the check throws.
        licenseServiceDGM.checkLicense();

        // User keys are sorted case-insensitively before joining, so the stored order does not
        // depend on input order. For example, "bob","Alice" is stored as "Alice,bob".
        List<String> stringNames = new ArrayList<>(users.size());
        for (ApplicationUser user : users) {
            stringNames.add(user.getKey());
        }
        stringNames.sort(String.CASE_INSENSITIVE_ORDER);
        String usersKeys = String.join(",", stringNames);

        // Access group names get the same case-insensitive sort and comma join as the user keys.
        List<String> groupsNamesAccessStrings = new ArrayList<>(groupsNamesAccess.size());
        for (Group group : groupsNamesAccess) {
            groupsNamesAccessStrings.add(group.getName());
        }
        groupsNamesAccessStrings.sort(String.CASE_INSENSITIVE_ORDER);
        String groupsNamesAccessAsString = String.join(",", groupsNamesAccessStrings);

        String groupNames = Utils.groupsToString(groups);

        // The row is created, filled and saved in a single transaction. The returned entity
        // carries the generated ID.
        GroupPermission groupPermission = ao.executeInTransaction(new TransactionCallback<GroupPermission>() {
            @Override
            public GroupPermission doInTransaction() {
                GroupPermission permission = ao.create(GroupPermission.class);
                permission.setUsersKeys(usersKeys);
                permission.setGroupsNamesAccess(groupsNamesAccessAsString);
                permission.setGroupNames(groupNames);
                permission.save();
                return permission;
            }
        });
        // The audit snapshot is built after the save, so it includes the new row's ID.
        String newValue = getValueForAuditLog(groupPermission);
        auditLogService.recordLogNewGroupPermission(newValue);
        return groupPermission;
    }

    @Override
    public GroupPermission editGroupPermission(int groupPermissionId, List<ApplicationUser> users,
                                               Collection<Group> groupsNamesAccess, Collection<Group> groups) throws SecurityException, ValidationException {
        licenseServiceDGM.checkLicense();

        // Unlike in add, user keys and access group names are joined in the order given, without
        // sorting.
        List<String> stringNames = new ArrayList<>(users.size());
        for (ApplicationUser user : users) {
            stringNames.add(user.getKey());
        }
        String usersKeys = String.join(",", stringNames);

        String groupNames = Utils.groupsToString(groups);

        List<String> groupsNamesAccessStrings = new ArrayList<>(groupsNamesAccess.size());
        for (Group group : groupsNamesAccess) {
            groupsNamesAccessStrings.add(group.getName());
        }
        String groupsNamesAccessAsString = String.join(",", groupsNamesAccessStrings);

        GroupPermission groupPermission = null;
        // An ID of 0 is never looked up and is treated as not found. A missing row ends the call
        // with a RuntimeException before anything is written or audited.
        if (groupPermissionId != 0) {
            groupPermission = ao.executeInTransaction(() -> ao.get(GroupPermission.class, groupPermissionId));
        }
        if (groupPermission == null) {
            throw new RuntimeException("not found group permission by id:" + groupPermissionId);
        }
        // The old state is captured before the update transaction, so the audit entry can show the
        // before and after values.
        String oldValue = getValueForAuditLog(groupPermission);

        // The row is fetched again inside the write transaction. If it has disappeared since the
        // first lookup, the callback returns null. The audit then receives a null new value, and
        // the method returns null.
        groupPermission = ao.executeInTransaction(new TransactionCallback<GroupPermission>() {
            @Override
            public GroupPermission doInTransaction() {
                GroupPermission groupPermission = null;
                if (groupPermissionId != 0) {
                    groupPermission = ao.get(GroupPermission.class, groupPermissionId);
                    if (groupPermission == null) {
                        return null;
                    }
                } else {
                    groupPermission = ao.create(GroupPermission.class);
                }
                groupPermission.setUsersKeys(usersKeys);
                groupPermission.setGroupsNamesAccess(groupsNamesAccessAsString);
                groupPermission.setGroupNames(groupNames);
                groupPermission.save();
                return groupPermission;
            }
        });
        String newValue = getValueForAuditLog(groupPermission);
        auditLogService.recordLogEditGroupPermission(oldValue, newValue);
        return groupPermission;
    }

    @Override
    public void deleteGroupPermission(int groupPermissionId) throws SecurityException {
        // Follows the same order as edit: licence check, existence lookup, old-value snapshot,
        // delete, then audit. The first lookup throws if the row is missing.
        licenseServiceDGM.checkLicense();

        GroupPermission groupPermission = null;
        if (groupPermissionId != 0) {
            groupPermission = ao.executeInTransaction(() -> ao.get(GroupPermission.class, groupPermissionId));
        }
        if (groupPermission == null) {
            throw new RuntimeException("not found group permission by id:" + groupPermissionId);
        }
        String oldValue = getValueForAuditLog(groupPermission);

        // Re-reads the row inside the delete transaction and deletes only if it still exists. A
        // concurrent removal is therefore silently ignored here, while the audit entry is still
        // recorded.
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                GroupPermission groupPermission = ao.get(GroupPermission.class, groupPermissionId);
                if (groupPermission != null) {
                    ao.delete(groupPermission);
                }
                return null;
            }
        });
        auditLogService.recordLogDeleteGroupPermission(oldValue);
    }

    /**
     * Builds a JSON-like object by hand. The ID is included only when it is non-zero, and each
     * string field only when it is non-null and non-empty. The ", " separator is added only once
     * something follows the opening brace. For example, ID 5 with users "a,b" and no groups gives
     * {"id":"5", "adminUsers":"a,b"}. A null row gives null.
     */
    private String getValueForAuditLog(GroupPermission groupPermission) {
        if (groupPermission == null) {
            return null;
        }
        StringBuilder result = new StringBuilder("{");
        if (groupPermission.getID() != 0) {
            result.append("\"id\":\"").append(groupPermission.getID()).append("\"");
        }

        if (groupPermission.getUsersKeys() != null && !groupPermission.getUsersKeys().isEmpty()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"adminUsers\":").append("\"").append(groupPermission.getUsersKeys()).append("\"");
        }

        if (groupPermission.getGroupsNamesAccess() != null && !groupPermission.getGroupsNamesAccess().isEmpty()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"adminGroups\":").append("\"").append(groupPermission.getGroupsNamesAccess()).append("\"");
        }

        if (groupPermission.getGroupNames() != null && !groupPermission.getGroupNames().isEmpty()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"delegatedGroups\":").append("\"").append(groupPermission.getGroupNames()).append("\"");
        }

        result.append("}");
        return result.toString();
    }


    @Override
    public Collection<GroupPermission> getAll() {
        // A null result from find is mapped to an empty list, so callers never get null.
        return ao.executeInTransaction(() -> {
            GroupPermission[] groupPermissions = ao.find(GroupPermission.class);
            if (groupPermissions == null) return new ArrayList<>();
            return Arrays.asList(groupPermissions);
        });
    }

    @Override
    public List<AccessActionsDto> getPermissionsForReadCommonGroups(ApplicationUser user) throws SecurityException {
        List<AccessActionsDto> permissionsForEditCommonGroups = getPermissionsForEditCommonGroups(user);
        if (permissionsForEditCommonGroups != null) {
            permissionsForEditCommonGroups.forEach(accessActionsDto -> accessActionsDto.setActionType(ActionType.readCommonGroups));
        }
        return permissionsForEditCommonGroups;
    }

    @Override
    public List<AccessActionsDto> getPermissionsForEditCommonGroups(ApplicationUser user) throws SecurityException {
        // A null user returns an empty, mutable list without touching the database.
        if (user == null) return new ArrayList<>();
        String userKey = user.getKey();
        // The user's groups are fetched before the transaction and drive the group-based pass
        // below.
        Collection<Group> groupsForUser = groupManager.getGroupsForUser(user);
        List<AccessActionsDto> accessActionsDtos = new ArrayList<>();
        ao.executeInTransaction(new TransactionCallback<Void>() {
            @Override
            public Void doInTransaction() {
                // The LIKE match only narrows the rows down; the exact split check below makes the
                // final decision. For example, for key "bob", a row with "bobby,carol" matches
                // LIKE. Splitting gives [bobby, carol], which has no "bob", so that row is
                // skipped.
                GroupPermission[] permissionsByKey = ao.find(GroupPermission.class,
                        Query.select().where("USERS_KEYS LIKE ?", "%" + userKey + "%"));
                if (permissionsByKey != null) {
                    for (GroupPermission permission : permissionsByKey) {
                        if (Utils.splitCommaString(permission.getUsersKeys()).contains(userKey)) {
                            // Delegated groups are filtered to those that still exist in Jira. The
                            // reason records the permission ID and the user, marking a direct
                            // grant.
                            accessActionsDtos.add(new AccessActionsDto(ActionType.editCommonGroups,
                                    Utils.splitCommaString(permission.getGroupNames()).stream()
                                            .filter(Objects::nonNull)
                                            .filter(groupManager::groupExists)
                                            .collect(Collectors.toList()),
                                    new AccessReasonDto()
                                            .setPermissionId(permission.getID())
                                            .setUser(new UserDto(user)))
                            );
                        }
                    }
                }
                // Runs one query per group the user belongs to, with the same LIKE-then-split
                // check. The reason records the matching group name. A rule that matches both the
                // user and a group yields separate entries.
                for (Group group : groupsForUser) {
                    GroupPermission[] permissionsByGroup = ao.find(GroupPermission.class,
                            Query.select().where("GROUPS_NAMES_ACCESS LIKE ?", "%" + group.getName() + "%"));
                    if (permissionsByGroup != null) {
                        for (GroupPermission permission : permissionsByGroup) {
                            if (Utils.splitCommaString(permission.getGroupsNamesAccess()).contains(group.getName())) {
                                accessActionsDtos.add(new AccessActionsDto(ActionType.editCommonGroups,
                                        Utils.splitCommaString(permission.getGroupNames()).stream()
                                                .filter(Objects::nonNull)
                                                .filter(groupManager::groupExists)
                                                .collect(Collectors.toList()),
                                        new AccessReasonDto()
                                                .setPermissionId(permission.getID())
                                                .setGroup(group.getName()))
                                );
                            }
                        }
                    }
                }
                return null;
            }
        });
        // Copies the collected entries into a new list, dropping any null entries.
        return accessActionsDtos.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }
}
