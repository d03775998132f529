package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A group by name, with the create-group permissions it is linked to. Equal by name alone, as it
 * is a map key.
 */
@XmlRootElement
public class GroupDto {
    @XmlElement
    private String name;
    @XmlElement
    private List<Long> permissionIds;

    /**
     * Needed for JAXB unmarshalling.
     */
    public GroupDto() {
    }

    public GroupDto(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Long> getPermissionIds() {
        return permissionIds;
    }

    public void setPermissionIds(List<Long> permissionIds) {
        this.permissionIds = permissionIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GroupDto)) return false;
        return Objects.equals(name, ((GroupDto) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name);
    }

    /**
     * The name alone, as a JSON map key shows it.
     */
    @Override
    public String toString() {
        return name;
    }
}
