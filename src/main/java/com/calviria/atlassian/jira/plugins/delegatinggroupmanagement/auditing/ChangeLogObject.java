/*
 * Holds an old value, a new value, a summary and a title, all bound as XML elements. It renders
 * only the two values as a JSON object, and isEmpty is true only when neither value is set.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

public class ChangeLogObject {

    @XmlElement
    private Object oldValue;
    @XmlElement
    private Object newValue;
    @XmlElement
    private String summary;
    @XmlElement
    private String title;

    @Override
    public String toString() {
        // Summary and title never reach the output, HashMap leaves the key order unspecified, and
        // null values are still written.
        Map<String, Object> map = new HashMap<>();
        map.put("oldValue", oldValue);
        map.put("newValue", newValue);
        try {
            return new ObjectMapper().writeValueAsString(map);
        } catch (JsonProcessingException e) {
            throw new RuntimeException("Failed to convert ChangeLogObject to JSON string", e);
        }
    }

    boolean isEmpty() {
        return this.oldValue == null && this.newValue == null;
    }
}
