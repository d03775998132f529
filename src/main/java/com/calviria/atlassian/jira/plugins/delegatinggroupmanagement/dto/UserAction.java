package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

/**
 * What a user asks to do with a common group; each maps to an ActionType in the permission check.
 */
public enum UserAction {
    create,
    delete,
    read,
    edit
}
