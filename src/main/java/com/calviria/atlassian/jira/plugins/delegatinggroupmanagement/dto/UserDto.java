/*
 * Carries a Jira user's key, name, display name and e-mail address. It is built from an
 * ApplicationUser, from the three identity strings, or empty for JAXB. Identity is key plus name,
 * and equals and hashCode both use only those two, so the object can serve in sets and as a map
 * key. The static sortUsers orders collections for display, and toString renders a JSON-like
 * object without the e-mail.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserDto {

    /**
     * Returns a new list ordered by name, case-insensitively; null stays null.
     */
    public static List<UserDto> sortUsers(Collection<UserDto> users) {
        if (users == null) {
            return null;
        }
        // The copy means the caller's collection is never reordered, and it may even be
        // unmodifiable.
        List<UserDto> sorted = new ArrayList<>(users);
        // The sort is on the name alone, ignoring case, with null names last. For example "bob",
        // "Alice" and null come out as "Alice", "bob", null. List.sort is stable, so users with
        // equal names keep their input order.
        sorted.sort(Comparator.comparing(UserDto::getName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER)));
        return sorted;
    }

    @XmlElement
    private String key;
    @XmlElement
    private String name;
    @XmlElement
    private String displayName;
    @XmlElement
    private String emailAddress;

    /**
     * Reuses the three-argument constructor and then adds the e-mail, which only this path fills
     * in.
     */
    public UserDto(ApplicationUser user) {
        this(user.getKey(), user.getName(), user.getDisplayName());
        this.emailAddress = user.getEmailAddress();
    }

    /**
     * The e-mail address stays null here.
     */
    public UserDto(String key, String name, String displayName) {
        this.key = key;
        this.name = name;
        this.displayName = displayName;
    }

    /**
     * Needed for JAXB unmarshalling.
     */
    public UserDto() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    /**
     * Users are the same when key and name match; display name and e-mail may change.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserDto)) return false;
        UserDto that = (UserDto) o;
        return Objects.equals(key, that.key) && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, name);
    }

    /**
     * The e-mail address is never printed. Each present field is quoted, for example {"key":"k",
     * "name":"n"} when the display name is null.
     */
    public String toString() {
        StringBuilder result = new StringBuilder("{");
        if (key != null) {
            result.append("\"key\":\"").append(key).append("\"");
        }
        if (name != null) {
            // A length above 1 means a field was already written, so the separator never follows
            // the opening brace directly.
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"name\":\"").append(name).append("\"");
        }
        if (displayName != null) {
            if (result.length() > 1) {
                result.append(", ");
            }
            result.append("\"displayName\":\"").append(displayName).append("\"");
        }
        result.append("}");
        return result.toString();
    }
}
