/*
 * An XML-bound holder mapping a string key to a list of users. The no-argument constructor leaves
 * the map null until setUsersByGroup is called.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UsersAndGroupsParams {
    @XmlElement
    private Map<String, List<UserDto>> usersByGroup;

    public UsersAndGroupsParams() {
    }

    public UsersAndGroupsParams(Map<String, List<UserDto>> usersByGroup) {
        this.usersByGroup = usersByGroup;
    }

    public Map<String, List<UserDto>> getUsersByGroup() {
        return usersByGroup;
    }

    public void setUsersByGroup(Map<String, List<UserDto>> usersByGroup) {
        this.usersByGroup = usersByGroup;
    }
}
