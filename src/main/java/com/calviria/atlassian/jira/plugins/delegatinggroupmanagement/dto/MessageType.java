package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

/**
 * Types of messages which can be delivered to the client
 *
 */
public enum MessageType {
    /**
     * Constant names reach the client as written, so renaming one changes the output.
     */
    success,
    warning
}
