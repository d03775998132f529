/*
 * Stand-in for the host's user directory and the Jira services over it: UserManager,
 * GroupManager, GlobalPermissionManager, ApplicationRoleManager, UserSearchService and
 * GroupService. It starts from a data file (see directory.json) and keeps every change in memory.
 */
package host;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.group.GroupRemoveChildMapper;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class Directory implements UserManager, GroupManager, GlobalPermissionManager, ApplicationRoleManager,
        UserSearchService, GroupService {

    public record User(String key, String name, String displayName, String emailAddress, boolean active)
            implements ApplicationUser {
        public String getKey() {
            return key;
        }

        public String getName() {
            return name;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getEmailAddress() {
            return emailAddress;
        }

        public boolean isActive() {
            return active;
        }
    }

    public record DirectoryGroup(String name) implements Group {
        public String getName() {
            return name;
        }
    }

    /** The data file: users, members of each group by user name, permission and licensed groups. */
    record Data(List<User> users, Map<String, List<String>> groups,
                Map<GlobalPermissionKey, List<String>> globalPermissions, List<String> licensedGroups) {
    }

    private final Map<String, User> usersByKey = new LinkedHashMap<>();
    /** Group name -> keys of its members. */
    private final Map<String, Set<String>> members = new LinkedHashMap<>();
    private final Map<GlobalPermissionKey, List<String>> globalPermissions;
    private final List<String> licensedGroups;

    public Directory(InputStream data) throws IOException {
        Data loaded = new ObjectMapper().readValue(data, Data.class);
        loaded.users().forEach(user -> usersByKey.put(user.key(), user));
        loaded.groups().forEach((group, names) -> members.put(group,
                names.stream().map(name -> getUserByName(name).getKey()).collect(Collectors.toCollection(LinkedHashSet::new))));
        globalPermissions = loaded.globalPermissions();
        licensedGroups = loaded.licensedGroups();
    }

    @Override
    public ApplicationUser getUserByKey(String userKey) {
        return usersByKey.get(userKey);
    }

    @Override
    public ApplicationUser getUserByName(String userName) {
        // Matches the name exactly, so case counts here, whereas Jira looks user names up without
        // regard to case.
        return usersByKey.values().stream().filter(user -> user.name().equals(userName)).findFirst().orElse(null);
    }

    @Override
    public Group getGroup(String groupName) {
        return groupExists(groupName) ? new DirectoryGroup(groupName) : null;
    }

    @Override
    public boolean groupExists(String groupName) {
        return members.containsKey(groupName);
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(String groupName) {
        return members.getOrDefault(groupName, Set.of()).stream().map(usersByKey::get).collect(Collectors.toList());
    }

    @Override
    public Collection<ApplicationUser> getUsersInGroup(Group group) {
        return getUsersInGroup(group.getName());
    }

    @Override
    public Collection<String> getGroupNamesForUser(ApplicationUser user) {
        return members.entrySet().stream().filter(entry -> user != null && entry.getValue().contains(user.getKey()))
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    @Override
    public Collection<Group> getGroupsForUser(ApplicationUser user) {
        return getGroupNamesForUser(user).stream().map(DirectoryGroup::new).collect(Collectors.toList());
    }

    @Override
    public Group createGroup(String groupName) throws InvalidGroupException {
        if (groupName == null || groupName.trim().isEmpty() || groupExists(groupName)) {
            throw new InvalidGroupException("Not a new group name: " + groupName);
        }
        members.put(groupName, new LinkedHashSet<>());
        return new DirectoryGroup(groupName);
    }

    /** A user holds a permission through membership of a group that holds it. */
    @Override
    public boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user) {
        return user != null && getGroupNamesForUser(user).stream().anyMatch(globalPermissions.getOrDefault(permissionKey, List.of())::contains);
    }

    @Override
    public Collection<Group> getGroupsWithPermission(GlobalPermissionKey permissionKey) {
        return globalPermissions.getOrDefault(permissionKey, List.of()).stream().filter(this::groupExists)
                .map(DirectoryGroup::new).collect(Collectors.toList());
    }

    @Override
    public Set<Group> getGroupsForLicensedRoles() {
        return licensedGroups.stream().filter(this::groupExists).map(DirectoryGroup::new)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /** Matches the query in the user name or display name, and in the e-mail when asked. */
    @Override
    public List<ApplicationUser> findUsers(String query, UserSearchParams params) {
        String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        if (text.isEmpty() && !params.allowEmptyQuery()) {
            return new ArrayList<>();
        }
        Comparator<User> order = params.isSorted()
                ? Comparator.comparing(User::displayName, String.CASE_INSENSITIVE_ORDER) : (a, b) -> 0;
        return usersByKey.values().stream()
                .filter(user -> user.active() ? params.includeActive() : params.includeInactive())
                .filter(user -> contains(user.name(), text) || contains(user.displayName(), text)
                        || (params.canMatchEmail() && contains(user.emailAddress(), text)))
                .sorted(order)
                .limit(params.getMaxResults())
                .collect(Collectors.toList());
    }

    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }

    /** Adds every named user to every named group; changes nothing when one of them is missing. */
    @Override
    public boolean addUsersToGroups(JiraServiceContext context, Collection<String> groupNames, Collection<String> userNames) {
        List<ApplicationUser> users = userNames.stream().map(this::getUserByName).toList();
        if (!groupNames.stream().allMatch(this::groupExists) || users.contains(null)) {
            return false;
        }
        for (String groupName : groupNames) {
            users.forEach(user -> members.get(groupName).add(user.getKey()));
        }
        return true;
    }

    @Override
    public boolean removeUsersFromGroups(JiraServiceContext context, GroupRemoveChildMapper mapper) {
        mapper.getGroupsByUser().forEach((userName, groupNames) -> {
            ApplicationUser user = getUserByName(userName);
            if (user != null) {
                groupNames.forEach(groupName -> members.getOrDefault(groupName, new LinkedHashSet<>()).remove(user.getKey()));
            }
        });
        return true;
    }

    /** False for a missing group or a context user who is not an administrator. */
    @Override
    public boolean validateDelete(JiraServiceContext context, String groupName, String swapGroup) {
        ApplicationUser user = context.getLoggedInApplicationUser();
        return groupExists(groupName)
                && (hasPermission(GlobalPermissionKey.SYSTEM_ADMIN, user) || hasPermission(GlobalPermissionKey.ADMINISTER, user));
    }

    /** This host has no comments or work logs whose visibility a swap group would take over. */
    @Override
    public boolean delete(JiraServiceContext context, String groupName, String swapGroup) {
        return validateDelete(context, groupName, swapGroup) && members.remove(groupName) != null;
    }
}
