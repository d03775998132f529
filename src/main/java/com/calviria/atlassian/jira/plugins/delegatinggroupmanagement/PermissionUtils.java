/*
 * Assembles every group-management permission one user has into a single ordered set. It starts
 * from the create-common-groups access. From that it derives delete access for groups whose every
 * creating permission the user holds, and read and edit access for groups created under each of
 * the user's create permissions. Finally it merges in the edit and read actions that come from the
 * stored delegation rules. The merge calls run last, after all create-based entries are in the
 * set.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsMultipleReasonsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessReasonDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ActionType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreatedGroups;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class PermissionUtils {

    private final CreateGPermissionManager createGPermissionManager;
    private final CreatedGroupManager createdGroupManager;
    private final GroupPermissionManager groupPermissionManager;

    /**
     * A null user yields an empty set. LinkedHashSet keeps the order in which entries are added.
     */
    public Set<AccessActionsMultipleReasonsDto> getUserPermissions(ApplicationUser user) throws JSONException {
        Set<AccessActionsMultipleReasonsDto> accesses = new LinkedHashSet<>();
        if (user == null) return accesses;

        // Create groups
        AccessActionsMultipleReasonsDto accessForCreateCommonGroups = createGPermissionManager.getAccessForCreateCommonGroups(user);

        if (accessForCreateCommonGroups != null) {
            accesses.add(accessForCreateCommonGroups);
        }

        // Delete common groups
        if (accessForCreateCommonGroups != null) {
            // Collects the IDs of the create permissions through which the user may create groups.
            Set<AccessReasonDto> accessReasons = accessForCreateCommonGroups.getAccessReasons();
            Set<Long> userPermissionsForCreate = new LinkedHashSet<>();
            if (accessReasons != null) {
                for (AccessReasonDto accessReasonDto : accessReasons) {
                    userPermissionsForCreate.add(accessReasonDto.getPermissionCreatedId());
                }
            }
            Set<String> groupWithDeletePermissions = new LinkedHashSet<>();
            for (Long permissionId : userPermissionsForCreate) {
                List<CreatedGroups> groupsCreatedInfoRaw = createdGroupManager.getGroupsCreatedRaw(permissionId);

                for (CreatedGroups createdGroupInfo : groupsCreatedInfoRaw) {
                    //check that all permissions for create of this group are in userPermissionsForCreate
                    boolean hasAllPermissions = false;
                    for (Long groupCreateWithPermissionId : StringParser.stringToListLong(createdGroupInfo.getCreateGPermissionIds())) {
                        if (!userPermissionsForCreate.contains(groupCreateWithPermissionId)) {
                            hasAllPermissions = false;
                            break;
                        }
                        hasAllPermissions = true;
                    }

                    if (hasAllPermissions) {
                        groupWithDeletePermissions.add(createdGroupInfo.getGroupName());
                    }
                }
            }
            if (!groupWithDeletePermissions.isEmpty()) {
                // The delete entry carries all of the user's create reasons, not only those tied
                // to each group.
                accesses.add(new AccessActionsMultipleReasonsDto(ActionType.deleteCommonGroups,
                                groupWithDeletePermissions,
                                new LinkedHashSet<>(accessForCreateCommonGroups.getAccessReasons()))
                );
            }
        }

        // Edit and read common groups
        if (accessForCreateCommonGroups != null) {
            // Groups the reasons by create-permission ID. Null IDs are filtered out first, because
            // Collectors.groupingBy rejects null keys.
            Map<Long, List<AccessReasonDto>> groupedAccesses = accessForCreateCommonGroups.getAccessReasons().stream()
                    .filter(accessReasonDto -> accessReasonDto.getPermissionCreatedId() != null)
                    .collect(Collectors.groupingBy(AccessReasonDto::getPermissionCreatedId));
            for (Map.Entry<Long, List<AccessReasonDto>> groupAccesses : groupedAccesses.entrySet()) {
                if (groupAccesses.getKey() == null) continue;
                List<String> createdGroups = createdGroupManager.getGroupsCreated(groupAccesses.getKey());
                if (createdGroups == null) continue;
                // Each create permission gives both read and edit access to the groups created
                // under it, with that permission's reasons attached.
                accesses.add(new AccessActionsMultipleReasonsDto(ActionType.readCommonGroups,
                        new LinkedHashSet<>(createdGroups),
                        new LinkedHashSet<>(groupAccesses.getValue()))
                );
                accesses.add(new AccessActionsMultipleReasonsDto(ActionType.editCommonGroups,
                        new LinkedHashSet<>(createdGroups),
                        new LinkedHashSet<>(groupAccesses.getValue()))
                );
            }
        }

        //permissionsForEditCommonGroups
        {
            // Edit actions from stored delegation rules are merged in through
            // AccessActionsMultipleReasonsDto.merge, and read actions follow.
            AccessActionsMultipleReasonsDto.merge(accesses, groupPermissionManager.getPermissionsForEditCommonGroups(user));
        }

        //permissionsForReadCommonGroups
        {
            AccessActionsMultipleReasonsDto.merge(accesses, groupPermissionManager.getPermissionsForReadCommonGroups(user));
        }


        return accesses;
    }


    public PermissionUtils(CreateGPermissionManager createGPermissionManager, CreatedGroupManager createdGroupManager, GroupPermissionManager groupPermissionManager) {
        this.createGPermissionManager = createGPermissionManager;
        this.createdGroupManager = createdGroupManager;
        this.groupPermissionManager = groupPermissionManager;
    }
}
