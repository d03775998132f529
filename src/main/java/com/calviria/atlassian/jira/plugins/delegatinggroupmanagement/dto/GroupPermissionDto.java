/*
 * Carries one group permission: the group names it applies to, plus the group names and users that
 * hold it. It is built from a stored GroupPermission whose lists are strings. sortGroupPermissions
 * returns a new list ordered by id.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.StringParser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.UserUtils;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.Utils;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.GroupPermission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GroupPermissionDto {

    /**
     * Accepts any collection. A null input gives an empty list, and every id must be non-null.
     */
    public static List<GroupPermissionDto> sortGroupPermissions(Collection<GroupPermissionDto> collection) {
        if (collection == null) {
            return new ArrayList<>();
        }
        ArrayList<GroupPermissionDto> sorted = new ArrayList<>(collection);
        sorted.sort(Comparator.comparing(GroupPermissionDto::getId));
        return sorted;
    }

    @XmlElement
    private Integer id;
    /**
     * groupsAccess and usersAccess name who holds the permission, while groups names the groups it
     * covers.
     */
    @XmlElement
    private List<String> groupsAccess;
    @XmlElement
    private List<UserDto> usersAccess;
    @XmlElement
    private List<String> groups;

    /**
     * Both name lists are parsed and then sorted. User keys are resolved here without the null
     * check that CreateGPermissionDto makes, so the result for a missing key string depends on
     * StringParser and UserUtils.
     */
    public GroupPermissionDto(GroupPermission groupPermission, UserUtils userUtils) {
        this.id = groupPermission.getID();
        this.groupsAccess = StringParser.stringToList(groupPermission.getGroupsNamesAccess());
        this.groupsAccess = Utils.sortStrings(groupsAccess);
        this.groups = StringParser.stringToList(groupPermission.getGroupNames());
        this.groups = Utils.sortStrings(groups);
        this.usersAccess = userUtils.getExistingUsersByKeys(StringParser.stringToList(groupPermission.getUsersKeys()));
    }

    /**
     * All lists stay null until they are set.
     */
    public GroupPermissionDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groupNames) {
        this.groups = groupNames;
    }

    public List<String> getGroupsAccess() {
        return groupsAccess;
    }

    public void setGroupsAccess(List<String> groupsNamesAccess) {
        this.groupsAccess = groupsNamesAccess;
    }

    public List<UserDto> getUsersAccess() {
        return usersAccess;
    }

    public void setUsersAccess(List<UserDto> users) {
        this.usersAccess = users;
    }
}
