/*
 * The four actions an access grant can cover on common groups.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

public enum ActionType {
    deleteCommonGroups,
    createCommonGroups,
    readCommonGroups,
    editCommonGroups
}
