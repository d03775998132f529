/*
 * Collects every reason that grants one action type on one group set. merge folds a list of
 * single-reason AccessActionsDto entries into a set of these objects. An entry whose action type
 * and groups match an existing object adds its reason to that object; any other entry becomes a
 * new object. equals and hashCode leave accessReasons out, so adding reasons to an object already
 * held in a hash set does not change its hash.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AccessActionsMultipleReasonsDto {
    @XmlElement
    private ActionType actionType;
    @XmlElement
    private Set<String> groups = new LinkedHashSet<>();
    @XmlElement
    private Set<AccessReasonDto> accessReasons = new LinkedHashSet<>();

    /**
     * A null source leaves every field at its default. The groups set is the source's own object,
     * not a copy, so a later change to one shows in the other.
     */
    public AccessActionsMultipleReasonsDto(AccessActionsDto accessActionsDto) {
        if (accessActionsDto == null) {
            return;
        }
        this.actionType = accessActionsDto.getActionType();
        this.groups = accessActionsDto.getGroups();
        this.accessReasons.add(accessActionsDto.getAccessReason());
    }

    public AccessActionsMultipleReasonsDto(ActionType actionType, Set<String> groups, Set<AccessReasonDto> accessReasons) {
        this.actionType = actionType;
        this.groups = groups;
        this.accessReasons = accessReasons;
    }

    /**
     * Groups stay as the empty default set. Each reason goes through addReasons, so null reasons
     * are skipped.
     */
    public AccessActionsMultipleReasonsDto(ActionType actionType, Set<AccessReasonDto> accessReasons) {
        this.actionType = actionType;
        if (accessReasons != null) {
            for (AccessReasonDto accessReasonDto : accessReasons) {
                addReasons(accessReasonDto);
            }
        }
    }

    public ActionType getActionType() {
        return actionType;
    }

    public Set<String> getGroups() {
        return groups;
    }

    public Set<AccessReasonDto> getAccessReasons() {
        return accessReasons;
    }

    /**
     * Null reasons are ignored, and a duplicate reason collapses in the set.
     */
    public void addReasons(AccessReasonDto accessReasonDto){
        if (accessReasonDto == null){
            return;
        }
        accessReasons.add(accessReasonDto);
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        // Also accepts an AccessActionsDto with the same action type and groups. This is what lets
        // merge find the object a single grant belongs to.
        if (o instanceof AccessActionsMultipleReasonsDto) {
            AccessActionsMultipleReasonsDto that = (AccessActionsMultipleReasonsDto) o;
            return actionType == that.actionType && Objects.equals(groups, that.groups);
        } else if (o instanceof AccessActionsDto) {
            AccessActionsDto that = (AccessActionsDto) o;
            return actionType == that.getActionType() && Objects.equals(groups, that.getGroups());
        } else return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(actionType, groups);
    }

    /**
     * accesses must be non-null and mutable. Example: accesses holds {readCommonGroups, [a], [R1]}
     * and permissions is [{readCommonGroups, [a], R2}, {editCommonGroups, [a], R3}]. The first
     * object then holds [R1, R2], and a new editCommonGroups object with [R3] is added.
     */
    public static void merge(Set<AccessActionsMultipleReasonsDto> accesses, List<AccessActionsDto> permissions) {
        if (permissions == null) {
            return;
        }
        // Null entries are dropped first, so the loop can call methods on each one.
        permissions = permissions.stream().filter(Objects::nonNull).collect(Collectors.toList());
        for (AccessActionsDto accessActionsDto : permissions) {
            boolean merged = false;
            // Stops at the first match, so each grant adds its reason to at most one object.
            for (AccessActionsMultipleReasonsDto accessActionsMultipleReasonsDto : accesses) {
                if (accessActionsMultipleReasonsDto.equals(accessActionsDto)) {
                    accessActionsMultipleReasonsDto.addReasons(accessActionsDto.getAccessReason());
                    merged = true;
                    break;
                }
            }
            if (!merged) {
                accesses.add(new AccessActionsMultipleReasonsDto(accessActionsDto));
            }
        }
    }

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
        if (accessReasons != null && !accessReasons.isEmpty()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"accessReasons\":").append(accessReasons);
        }
        result.append("}");
        return result.toString();
    }

}
