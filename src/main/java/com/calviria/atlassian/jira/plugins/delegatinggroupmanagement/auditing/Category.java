/*
 * Declares an enum whose only constant is auditing.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing;

public enum Category {
    auditing
}
