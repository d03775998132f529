/*
 * Adds a map from string keys to permission check outcomes to an existing message. The constructor
 * copies every field of the given message, then stores the given map object itself rather than a
 * copy.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MessageDtoWithPermissionMap extends MessageDto {

    /**
     * Empty by default. The constructor replaces it with its argument, which may be null.
     */
    @XmlElement
    private Map<String, ResultOfCheckPermission> checkPermissionMap = new HashMap<>();

    public Map<String, ResultOfCheckPermission> getCheckPermissionMap() {
        return checkPermissionMap;
    }

    public MessageDtoWithPermissionMap(MessageDto messageDto, Map<String, ResultOfCheckPermission> checkPermissionMap) {
        this.title = messageDto.title;
        this.description = messageDto.description;
        this.type = messageDto.type;
        this.reload = messageDto.reload;
        this.object = messageDto.object;
        this.checkPermissionMap = checkPermissionMap;
    }

}
