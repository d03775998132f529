/*
 * Carries one create-group permission: its id, its name, and the group names and users it lists.
 * It is built from a stored CreateGPermission whose group and user lists are held as strings.
 * sortCreateGroupPermissions returns a copy ordered by id.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.StringParser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.UserUtils;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.Utils;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreateGPermission;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CreateGPermissionDto {

    /**
     * A null input gives an empty list, and the input itself is not reordered. Every id must be
     * non-null, because Comparator.comparing compares the ids directly.
     */
    public static List<CreateGPermissionDto> sortCreateGroupPermissions(List<CreateGPermissionDto> collection) {
        if (collection == null) {
            return new ArrayList<>();
        }
        ArrayList<CreateGPermissionDto> sorted = new ArrayList<>(collection);
        sorted.sort(Comparator.comparing(CreateGPermissionDto::getId));
        return sorted;
    }

    @XmlElement
    private Integer id;
    @XmlElement
    private String name;
    @XmlElement
    private List<String> groups = new ArrayList<>();
    @XmlElement
    private List<UserDto> users = new ArrayList<>();
    @XmlElement
    private List<String> createdGroups = new ArrayList<>();

    /**
     * Group names are parsed from the stored string and then sorted. Users are resolved from keys
     * only when a key string is stored; otherwise the list stays empty. createdGroups is not
     * filled here.
     */
    public CreateGPermissionDto(CreateGPermission createGPermission, UserUtils userUtils) {
        this.id = createGPermission.getID();
        this.name = createGPermission.getName();
        this.groups = StringParser.stringToList(createGPermission.getGroupsNamesAccess());
        this.groups = Utils.sortStrings(groups);
        if (createGPermission.getUsersKeys() != null) {
            this.users = userUtils.getExistingUsersByKeys(StringParser.stringToList(createGPermission.getUsersKeys()));
        }
    }

    /**
     * A no-argument constructor lets JAXB create the object while unmarshalling. All lists keep
     * their empty defaults.
     */
    public CreateGPermissionDto() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Exposes the groups field under the name groupsNamesAccess.
     */
    public List<String> getGroupsNamesAccess() {
        return groups;
    }

    public void setGroupsNamesAccess(List<String> groupsNamesAccess) {
        this.groups = groupsNamesAccess;
    }

    public List<UserDto> getUsers() {
        return users;
    }

    public void setUsers(List<UserDto> users) {
        this.users = users;
    }

    public List<String> getCreatedGroups() {
        return createdGroups;
    }

    public void setCreatedGroups(List<String> createdGroups) {
        this.createdGroups = createdGroups;
    }
}
