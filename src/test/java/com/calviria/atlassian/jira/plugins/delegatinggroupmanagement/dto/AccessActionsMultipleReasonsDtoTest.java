/*
 * Checks how merge folds single-reason accesses into a set of multi-reason ones. Entries with the
 * same action type and the same groups, even in another order, become one entry holding every
 * reason. A null entry is passed over, and a different action on the same groups stays separate.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class AccessActionsMultipleReasonsDtoTest {

    @Test
    void mergeJoinsReasonsOfTheSameActionOnTheSameGroups() {
        AccessReasonDto first = new AccessReasonDto().setPermissionId(1).setGroup("team-leads");
        AccessReasonDto second = new AccessReasonDto().setPermissionId(2).setUser(new UserDto("JIRAUSER10100", "alice", null));
        Set<AccessActionsMultipleReasonsDto> accesses = new LinkedHashSet<>();
        AccessActionsMultipleReasonsDto.merge(accesses, Arrays.asList(
                new AccessActionsDto(ActionType.readCommonGroups, List.of("a", "b"), first),
                null,
                new AccessActionsDto(ActionType.readCommonGroups, List.of("b", "a"), second),
                new AccessActionsDto(ActionType.editCommonGroups, List.of("a", "b"), second)));
        // Two entries, one for reading and one for editing, because the action type differs even
        // though the groups match.
        assertEquals(2, accesses.size());
        // The LinkedHashSet keeps insertion order, so the first element is the read entry.
        AccessActionsMultipleReasonsDto read = accesses.iterator().next();
        assertEquals(ActionType.readCommonGroups, read.getActionType());
        assertEquals(Set.of(first, second), read.getAccessReasons());
    }
}
