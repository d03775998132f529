/*
 * Resolves Jira users from user DTOs and collects the names of groups holding global admin rights.
 * `getExistingUsersByKeys` wraps each key in a DTO, sends them through `getExistingUsers`, which
 * calls `findUser` for each, and turns the users it finds back into sorted DTOs. Keys or names
 * that match no user are dropped, not reported.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UserUtils {

    private final UserManager userManager;
    private final GlobalPermissionManager globalPermissionManager;

    public UserUtils(UserManager userManager, GlobalPermissionManager globalPermissionManager) {
        this.userManager = userManager;
        this.globalPermissionManager = globalPermissionManager;
    }

    /**
     * Returns an empty list for a null key list. Each key becomes a DTO with only a key, so
     * `findUser` looks it up by key. Keys that match no user are silently left out of the sorted
     * result.
     */
    public List<UserDto> getExistingUsersByKeys(List<String> userKeys) {
        List<UserDto> users = new ArrayList<>();
        if (userKeys == null) {
            return users;
        }
        List<ApplicationUser> existingUsers = getExistingUsers(userKeys.stream().map(userKey -> new UserDto(userKey, null, null)).collect(Collectors.toSet()));
        return UserDto.sortUsers(existingUsers.stream().map(UserDto::new).collect(Collectors.toList()));
    }

    /**
     * Keeps the input's iteration order, skipping DTOs that `findUser` cannot resolve; a null
     * collection gives an empty list.
     */
    public List<ApplicationUser> getExistingUsers(Collection<UserDto> userDtos) {
        List<ApplicationUser> users = new ArrayList<>();
        if (userDtos == null) {
            return users;
        }
        for (UserDto userDto : userDtos) {
            ApplicationUser user = findUser(userDto);
            if (user != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * The key takes precedence: the name is only consulted when the key is null, and a DTO with
     * neither yields null. A null DTO fails on the first call.
     */
    public ApplicationUser findUser(UserDto userDto) {
        ApplicationUser user = null;
        if (userDto.getKey() != null) {
            user = userManager.getUserByKey(userDto.getKey());
        } else if (userDto.getName() != null) {
            user = userManager.getUserByName(userDto.getName());
        }
        return user;
    }

    /**
     * The LinkedHashSet keeps ADMINISTER groups first, then adds SYSTEM_ADMIN groups not already
     * present, so a group holding both permissions is listed once.
     */
    public Set<String> getAllAdminGroups() {
        Collection<Group> groupsWithPermissionAdmin = globalPermissionManager.getGroupsWithPermission(GlobalPermissionKey.ADMINISTER);
        Collection<Group> groupsWithPermissionSystemAdmin = globalPermissionManager.getGroupsWithPermission(GlobalPermissionKey.SYSTEM_ADMIN);
        Set<String> adminGroups = new LinkedHashSet<>();
        for (Group group : groupsWithPermissionAdmin) {
            adminGroups.add(group.getName());
        }
        for (Group group : groupsWithPermissionSystemAdmin) {
            adminGroups.add(group.getName());
        }
        return adminGroups;
    }
}
