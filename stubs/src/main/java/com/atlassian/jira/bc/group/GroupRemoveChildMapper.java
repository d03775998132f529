/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.bc.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Which users leave which groups; a user registered without a group leaves the default groups. */
public class GroupRemoveChildMapper {
    private final List<String> defaultGroupNames;
    private final Map<String, Set<String>> groupsByUser = new LinkedHashMap<>();

    public GroupRemoveChildMapper(Collection<String> defaultGroupNames) {
        this.defaultGroupNames = new ArrayList<>(defaultGroupNames);
    }

    public GroupRemoveChildMapper register(String userName, String groupName) {
        Set<String> groups = groupsByUser.computeIfAbsent(userName, name -> new LinkedHashSet<>());
        if (groupName == null) {
            groups.addAll(defaultGroupNames);
        } else {
            groups.add(groupName);
        }
        return this;
    }

    public Map<String, Set<String>> getGroupsByUser() {
        return groupsByUser;
    }
}
