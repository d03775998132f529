/*
 * A message returned to the client, with a title, an optional description, a type, a reload flag
 * and an optional payload object. Static factories build the usual cases. Warning factories leave
 * reload false, and every success factory sets it to true. Only the success variants attach an
 * object. The fields are protected so MessageDtoWithPermissionMap can copy them.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class MessageDto {

    /**
     * Description and object stay null, and reload stays false.
     */
    public static MessageDto warning(String title) {
        MessageDto messageDto = new MessageDto();
        messageDto.setType(MessageType.warning);
        messageDto.setTitle(title);
        return messageDto;
    }

    public static MessageDto warning(String title, String description) {
        MessageDto messageDto = new MessageDto();
        messageDto.setType(MessageType.warning);
        messageDto.setTitle(title);
        messageDto.setDescription(description);
        return messageDto;
    }

    /**
     * reload is set to true for every success message, with or without a description or object.
     */
    public static MessageDto success(String title) {
        MessageDto messageDto = new MessageDto();
        messageDto.setType(MessageType.success);
        messageDto.setTitle(title);
        messageDto.setReload(true);
        return messageDto;
    }

    public static MessageDto success(String title, String description) {
        MessageDto messageDto = new MessageDto();
        messageDto.setType(MessageType.success);
        messageDto.setTitle(title);
        messageDto.setDescription(description);
        messageDto.setReload(true);
        return messageDto;
    }

    /**
     * Attaches the payload and leaves the description null. A call whose second argument has
     * static type String picks the (String, String) overload instead, so that text goes to
     * description.
     */
    public static MessageDto success(String title, Object object) {
        MessageDto messageDto = new MessageDto();
        messageDto.setType(MessageType.success);
        messageDto.setTitle(title);
        messageDto.setObject(object);
        messageDto.setReload(true);
        return messageDto;
    }

    public static MessageDto success(String title, String description, Object object) {
        MessageDto messageDto = new MessageDto();
        messageDto.setType(MessageType.success);
        messageDto.setTitle(title);
        messageDto.setDescription(description);
        messageDto.setReload(true);
        messageDto.setObject(object);
        return messageDto;
    }

    @XmlElement
    protected String title;
    @XmlElement
    protected String description;
    @XmlElement
    protected MessageType type;
    @XmlElement
    protected boolean reload;
    @XmlElement
    protected Object object;

    public MessageDto(String title) {
        this.title = title;
    }

    public MessageDto() {
    }

    public MessageDto(String title, String description, MessageType type) {
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public MessageType getType() {
        return type;
    }

    public void setType(MessageType type) {
        this.type = type;
    }

    /**
     * Unlike the factories, this takes reload from the caller, and the description stays null.
     */
    public MessageDto(String title, MessageType type, boolean reload) {
        this.title = title;
        this.type = type;
        this.reload = reload;
    }

    public boolean isReload() {
        return reload;
    }

    public void setReload(boolean reload) {
        this.reload = reload;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
