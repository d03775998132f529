/*
 * Request body for a member lookup; JAXB binds it through the annotated field and builds it with
 * the no-argument constructor.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The names of the groups whose members are asked for.
 */
@XmlRootElement
public class ViewMemberListRequestDto {
    /**
     * Stays null when the request body has no groups element.
     */
    @XmlElement
    private List<String> groups;

    public ViewMemberListRequestDto() {
    }

    public List<String> getGroups() {
        return groups;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }
}
