package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class Utils {

    /**
     * Entries are trimmed and empty ones are dropped. Null gives an empty list.
     */
    public static List<String> splitCommaString(String s) {
        List<String> result = new ArrayList<>();
        if (s == null) return result;
        for (String part : s.split(",")) {
            if (!part.trim().isEmpty()) {
                result.add(part.trim());
            }
        }
        return result;
    }

    /**
     * A new list, sorted case-insensitively as the managers store names.
     */
    public static List<String> sortStrings(Collection<String> strings) {
        List<String> sorted = new ArrayList<>(strings);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        return sorted;
    }

    /**
     * The group names, sorted case-insensitively and joined with commas.
     */
    public static String groupsToString(Collection<Group> groups) {
        return String.join(",", sortStrings(groups.stream().map(Group::getName).collect(Collectors.toList())));
    }
}
