/*
 * Holds one reason a user holds an action: the grant or permission id behind it, and the user or
 * group it came through. JAXB reads and writes the annotated fields directly. The setters return
 * this, so a reason is built in one chained call, such as new
 * AccessReasonDto().setPermissionId(1).setGroup("team-leads"). Equality covers all four fields, so
 * equal reasons collapse in a set. toString prints a JSON-like object that lists only the fields
 * that are set.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Why a user holds an action: the delegation grant or create-group permission behind it, reached
 * through the user directly or through one of the user's groups.
 */
@XmlRootElement
public class AccessReasonDto {
    @XmlElement
    private Long permissionId;
    @XmlElement
    private Long permissionCreatedId;
    @XmlElement
    private UserDto user;
    @XmlElement
    private String group;

    public Long getPermissionId() {
        return permissionId;
    }

    /**
     * Takes a primitive long, so once this is called the id is never null. The field stays null
     * only when the setter is never called, and both equals and toString allow for that.
     */
    public AccessReasonDto setPermissionId(long permissionId) {
        this.permissionId = permissionId;
        return this;
    }

    public Long getPermissionCreatedId() {
        return permissionCreatedId;
    }

    public AccessReasonDto setPermissionCreatedId(long permissionCreatedId) {
        this.permissionCreatedId = permissionCreatedId;
        return this;
    }

    public UserDto getUser() {
        return user;
    }

    public AccessReasonDto setUser(UserDto user) {
        this.user = user;
        return this;
    }

    public String getGroup() {
        return group;
    }

    public AccessReasonDto setGroup(String group) {
        this.group = group;
        return this;
    }

    /**
     * Objects.equals counts two nulls as equal. The user is compared through UserDto.equals, which
     * looks only at key and name, so two reasons whose users differ only in display name are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessReasonDto)) return false;
        AccessReasonDto that = (AccessReasonDto) o;
        return Objects.equals(permissionId, that.permissionId) && Objects.equals(permissionCreatedId, that.permissionCreatedId)
                && Objects.equals(user, that.user) && Objects.equals(group, that.group);
    }

    @Override
    public int hashCode() {
        return Objects.hash(permissionId, permissionCreatedId, user, group);
    }

    /**
     * Ids are printed in quotes, while the user is printed through its own toString, unquoted,
     * because that is already an object. With permission 1 and group team-leads the result is
     * {"permissionId":"1", "group":"team-leads"}.
     */
    public String toString() {
        StringBuilder result = new StringBuilder("{");
        if (permissionId != null) {
            result.append("\"permissionId\":\"").append(permissionId).append("\"");
        }
        if (permissionCreatedId != null) {
            // A length above 1 means something follows the opening brace, so ", " goes only
            // between fields. With no field set the result is "{}".
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"permissionCreatedId\":\"").append(permissionCreatedId).append("\"");
        }
        if (user != null) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"user\":").append(user);
        }
        if (group != null) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"group\":\"").append(group).append("\"");
        }
        result.append("}");
        return result.toString();
    }
}
