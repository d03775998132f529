/*
 * The outcome of one permission check: a yes/no flag plus the grants, each with its reasons, that
 * back it. Every constructor keeps its own set and skips a null argument. permissions is never
 * reassigned, so it is never null.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ResultOfCheckPermission {
    @XmlElement
    private boolean hasPermission;
    @XmlElement
    private Set<AccessActionsMultipleReasonsDto> permissions = new LinkedHashSet<>();

    public ResultOfCheckPermission(boolean hasPermission) {
        this.hasPermission = hasPermission;
    }

    public ResultOfCheckPermission(boolean hasPermission, AccessActionsMultipleReasonsDto permission) {
        this.hasPermission = hasPermission;
        if (permission != null) {
            this.permissions.add(permission);
        }
    }

    /**
     * Entries are copied into this object's own set, so later changes to the caller's set do not
     * show here. Entries that are equal under AccessActionsMultipleReasonsDto.equals collapse into
     * one.
     */
    public ResultOfCheckPermission(boolean hasPermission, Set<AccessActionsMultipleReasonsDto> permissions) {
        this.hasPermission = hasPermission;
        if (permissions != null) {
            this.permissions.addAll(permissions);
        }
    }

    public boolean isHasPermission() {
        return hasPermission;
    }

    public Set<AccessActionsMultipleReasonsDto> getPermissions() {
        return permissions;
    }

    /**
     * hasPermission is always written, so the separator check is always true once permissions are
     * present.
     */
    public String toString() {
        StringBuilder result = new StringBuilder("{");
        result.append("\"hasPermission\":\"").append(hasPermission).append("\"");
        if (permissions != null && !permissions.isEmpty()) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"permissions\":").append(permissions);
        }
        result.append("}");

        return result.toString();
    }
}
