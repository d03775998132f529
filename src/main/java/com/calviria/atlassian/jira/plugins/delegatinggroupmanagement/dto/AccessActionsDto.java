/*
 * Describes one kind of action (ActionType) granted on a set of group names, together with the
 * reason it was granted, as an XML-bound object. There are two equality checks. equals and
 * hashCode use all three fields. equalsWithoutReason ignores the reason, so callers can tell
 * whether two grants cover the same action and groups.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AccessActionsDto {
    @XmlElement
    private ActionType actionType;
    @XmlElement
    private Set<String> groups = new LinkedHashSet<>();
    @XmlElement
    private AccessReasonDto accessReason;

    public AccessActionsDto(ActionType actionType, AccessReasonDto accessReason) {
        this.actionType = actionType;
        this.accessReason = accessReason;
    }

    /**
     * groups must not be null. Its entries are copied into the set, so a list ["a","b","a"]
     * becomes the set [a, b].
     */
    public AccessActionsDto(ActionType actionType, List<String> groups, AccessReasonDto accessReason) {
        this.actionType = actionType;
        this.groups.addAll(groups);
        this.accessReason = accessReason;
    }

    /**
     * Matches on action type and group set only. Two readCommonGroups grants on [a] with different
     * reasons are equal here but not in equals.
     */
    public boolean equalsWithoutReason(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessActionsDto)) return false;
        AccessActionsDto that = (AccessActionsDto) o;
        return actionType == that.actionType && Objects.equals(groups, that.groups);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessActionsDto)) return false;
        AccessActionsDto that = (AccessActionsDto) o;
        return actionType == that.actionType && Objects.equals(groups, that.groups) && Objects.equals(accessReason, that.accessReason);
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionType, groups, accessReason);
    }

    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public AccessReasonDto getAccessReason() {
        return accessReason;
    }

    /**
     * Builds a JSON-like string and leaves out null or empty fields. A ", " separator is added
     * only once the buffer holds more than the opening brace, that is when its length is above 1.
     */
    public String toString() {
        StringBuilder result = new StringBuilder("{");
        if (actionType != null) {
            result.append("\"actionType\":\"").append(actionType).append("\"");
        }
        if (groups != null && !groups.isEmpty()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"groups\":").append(groups);
        }
        if (accessReason != null) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"accessReason\":").append(accessReason);
        }
        result.append("}");

        return result.toString();
    }
}
