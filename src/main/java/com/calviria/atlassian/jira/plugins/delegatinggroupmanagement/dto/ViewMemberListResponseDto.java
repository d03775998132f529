/*
 * Response for viewing members: all users, a commonUsers list, users listed per group, and
 * permission check results keyed by string. The collections start empty. The constructors replace
 * them with the caller's own objects rather than copies. checkPermissionMap is only replaced
 * through its setter.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ViewMemberListResponseDto {
    @XmlElement
    private List<UserDto> allUsers = new ArrayList<>();

    @XmlElement
    private List<UserDto> commonUsers = new ArrayList<>();

    /**
     * Keyed by GroupDto objects, so lookups depend on how GroupDto defines equals and hashCode.
     */
    @XmlElement
    private Map<GroupDto, List<UserDto>> usersByGroup = new HashMap<>();

    @XmlElement
    private Map<String, ResultOfCheckPermission> checkPermissionMap = new HashMap<>();

    /**
     * Only allUsers is set. commonUsers, usersByGroup and checkPermissionMap keep their empty
     * defaults.
     */
    public ViewMemberListResponseDto(List<UserDto> allUsers) {
        this.allUsers = allUsers;
    }

    public ViewMemberListResponseDto(List<UserDto> allUsers, List<UserDto> commonUsers, Map<GroupDto, List<UserDto>> usersByGroup) {
        this.allUsers = allUsers;
        this.commonUsers = commonUsers;
        this.usersByGroup = usersByGroup;
    }

    public List<UserDto> getAllUsers() {
        return allUsers;
    }

    public void setAllUsers(List<UserDto> allUsers) {
        this.allUsers = allUsers;
    }

    public List<UserDto> getCommonUsers() {
        return commonUsers;
    }

    public void setCommonUsers(List<UserDto> commonUsers) {
        this.commonUsers = commonUsers;
    }

    public Map<GroupDto, List<UserDto>> getUsersByGroup() {
        return usersByGroup;
    }

    public void setUsersByGroup(Map<GroupDto, List<UserDto>> usersByGroup) {
        this.usersByGroup = usersByGroup;
    }

    public Map<String, ResultOfCheckPermission> getCheckPermissionMap() {
        return checkPermissionMap;
    }

    public void setCheckPermissionMap(Map<String, ResultOfCheckPermission> checkPermissionMap) {
        this.checkPermissionMap = checkPermissionMap;
    }

}
