/*
 * Drives each REST job and page end to end over HTTP, against a host with a valid licence. Admins
 * set up delegation grants and create-group permissions, then users act on groups. The results are
 * read back over REST or straight from the host's directory and audit service. The base class
 * builds the host anew for each test, so ids and groups come only from the setup calls inside it.
 */
package host;

import com.atlassian.audit.entity.AuditEvent;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One short test a job, through the start with a licensed licence manager, over HTTP. */
class JobsTest extends HostTestBase {

    @Test
    void adminGroups() {
        // The expected names are the groups the host's directory already holds.
        assertEquals(List.of("jira-administrators"), texts(get("admin", "configurationPermissions/allAdminGroups").json()));
    }

    @Test
    void licensedGroups() {
        assertEquals(List.of("jira-software-users"), texts(get("admin", "configurationPermissions/allLicensedGroups").json()));
    }

    @Test
    void listGrants() {
        grant("alice", "team-leads", "developers", "testers");
        JsonNode grants = get("admin", "configurationPermissions/all").json();
        assertEquals(1, grants.size());
        // The managed groups come back sorted by name.
        assertEquals(List.of("developers", "testers"), texts(grants.get(0).path("groups")));
        assertEquals(List.of("team-leads"), texts(grants.get(0).path("groupsAccess")));
        // The access user was posted by name only, yet comes back with its key filled in.
        assertEquals("JIRAUSER10100", grants.get(0).path("usersAccess").get(0).path("key").asText());
    }

    @Test
    void createAndEditGrant() {
        int id = grant("alice", null, "developers");
        // Posting with an existing id edits that grant and replaces all three lists, so there is
        // still one grant, with only the new values.
        post("admin", "configurationPermissions/", json("{'id':" + id + ",'usersAccess':[{'name':'bob'}],'groupsAccess':[],"
                + "'groups':['testers']}")).message("success");
        JsonNode grants = get("admin", "configurationPermissions/all").json();
        assertEquals(1, grants.size());
        assertEquals(List.of("testers"), texts(grants.get(0).path("groups")));
        assertEquals(List.of("bob"), texts(grants.get(0).path("usersAccess")));
    }

    @Test
    void deleteGrant() {
        int id = grant("alice", null, "developers");
        call("admin", "DELETE", REST + "configurationPermissions/" + id, null).message("success");
        assertEquals(0, get("admin", "configurationPermissions/all").json().size());
    }

    @Test
    void checkExistingPermissions() {
        grant("alice", null, "developers");
        // The groups go as repeated query parameters with no body. The description names only the
        // group that is already covered.
        Reply reply = post("admin", "configurationPermissions/checkExistingPermissions?groups=developers&groups=testers", null);
        assertEquals("Some groups already have a delegation grant", reply.message("warning"));
        assertEquals("The following groups already have delegation permissions: developers", reply.json().path("description").asText());
    }

    @Test
    void createPermissionsWithCreatedGroups() {
        // The second permission never gets a created group, so the list of permissions with
        // created groups holds only the first.
        int used = createPermission("Leads", "bob");
        createPermission("Unused", "bob");
        createGroup("bob", "qa-team", used).message("success");
        JsonNode permissions = get("admin", "configurationPermissions/allCreatePermissionsWithCreatedGroups").json();
        assertEquals(1, permissions.size());
        assertEquals(List.of("qa-team"), texts(permissions.get(0).path("createdGroups")));
    }

    @Test
    void listCreatePermissions() {
        createPermission("Leads", "bob");
        JsonNode permissions = get("admin", "configurationPermissionsCreateGroups/all").json();
        assertEquals("Leads", permissions.get(0).path("name").asText());
        assertEquals(List.of("bob"), texts(permissions.get(0).path("users")));
    }

    @Test
    void createAndEditCreatePermission() {
        int id = createPermission("Leads", "bob");
        // An edit replaces the name, users and groups, and the empty users array clears the users.
        post("admin", "configurationPermissionsCreateGroups/", json("{'id':" + id + ",'name':'Team leads','users':[],"
                + "'groups':['team-leads']}")).message("success");
        JsonNode permission = get("admin", "configurationPermissionsCreateGroups/all").json().get(0);
        assertEquals("Team leads", permission.path("name").asText());
        assertEquals(List.of("team-leads"), texts(permission.path("groups")));
        assertEquals(0, permission.path("users").size());
    }

    @Test
    void deleteCreatePermissionUnlinksItsGroups() {
        int deleted = createPermission("Leads", "bob");
        int kept = createPermission("Others", "bob");
        // One group is linked to both permissions. Deleting one leaves the other as the only
        // permission with a created group.
        createGroup("bob", "qa-team", deleted, kept).message("success");
        call("admin", "DELETE", REST + "configurationPermissionsCreateGroups/" + deleted, null).message("success");
        JsonNode permissions = get("admin", "configurationPermissions/allCreatePermissionsWithCreatedGroups").json();
        assertEquals(1, permissions.size());
        assertEquals(kept, permissions.get(0).path("id").asInt());
    }

    @Test
    void userPermissionsForAdmin() {
        grant(null, "team-leads", "developers");
        JsonNode permissions = get("admin", "userMenu/permissions/alice").json();
        // A group-based grant gives two actions, and each reason names the access group rather
        // than a user.
        assertEquals(2, permissions.size());
        assertEquals("team-leads", permissions.get(0).path("accessReasons").get(0).path("group").asText());
        // This view is for admins only, so a non-admin is refused with 403 even when asking about
        // themselves.
        assertEquals(403, get("alice", "userMenu/permissions/alice").status());
    }

    @Test
    void myPermissions() {
        grant(null, "team-leads", "developers");
        JsonNode permissions = get("alice", "userMenu/mypermissions").json();
        // The actions come back with edit before read.
        assertEquals("editCommonGroups", permissions.get(0).path("actionType").asText());
        assertEquals("readCommonGroups", permissions.get(1).path("actionType").asText());
        assertEquals(List.of("developers"), texts(permissions.get(1).path("groups")));
    }

    @Test
    void myCreatePermissions() {
        int id = createPermission("Leads", "bob");
        createGroup("bob", "qa-team", id).message("success");
        JsonNode permissions = get("bob", "userMenu/mypermissionsForCreateCommonGroups").json();
        assertEquals(id, permissions.get(0).path("id").asInt());
        assertEquals(List.of("qa-team"), texts(permissions.get(0).path("createdGroups")));
    }

    @Test
    void memberList() {
        grant("alice", null, "developers");
        JsonNode members = post("alice", "userMenu/getMemberList", json("{'groups':['developers']}")).json();
        assertEquals(List.of("bob"), texts(members.path("allUsers")));
        // usersByGroup is an object keyed by group name.
        assertEquals(List.of("bob"), texts(members.path("usersByGroup").path("developers")));
    }

    @Test
    void updateMembers() {
        grant("alice", null, "developers");
        // The posted list replaces the membership: the earlier member is gone and only the posted
        // user remains.
        post("alice", "userMenu/updateUsersInGroups", json("{'usersByGroup':{'developers':[{'name':'carol'}]}}")).message("success");
        assertEquals(List.of("carol"), host.getDirectory().getUsersInGroup("developers").stream().map(u -> u.getName()).toList());
    }

    @Test
    void createGroup() {
        int id = createPermission("Leads", "bob");
        assertEquals("Group qa-team was created", createGroup("bob", "qa-team", id).message("success"));
        assertTrue(host.getDirectory().groupExists("qa-team"));
    }

    @Test
    void relinkGroup() {
        int first = createPermission("Leads", "bob");
        int second = createPermission("Others", "bob");
        createGroup("bob", "qa-team", first).message("success");
        // updateGroup replaces the group's links rather than adding to them, so the first
        // permission drops out of the list.
        post("bob", "userMenu/updateGroup", json("{'name':'qa-team','permissionIds':[" + second + "]}")).message("success");
        JsonNode permissions = get("admin", "configurationPermissions/allCreatePermissionsWithCreatedGroups").json();
        assertEquals(1, permissions.size());
        assertEquals(second, permissions.get(0).path("id").asInt());
    }

    @Test
    void deleteGroup() {
        int id = createPermission("Leads", "bob");
        createGroup("bob", "qa-team", id).message("success");
        // This DELETE carries a JSON body. Afterwards the permission has no created group left, so
        // the list is empty.
        call("bob", "DELETE", REST + "userMenu/group", json("{'name':'qa-team'}")).message("success");
        assertFalse(host.getDirectory().groupExists("qa-team"));
        assertEquals(0, get("admin", "configurationPermissions/allCreatePermissionsWithCreatedGroups").json().size());
    }

    @Test
    void deleteGroupOutsideTheDeletePermissionIsRefused() {
        int id = createPermission("Leads", "bob");
        createGroup("bob", "qa-team", id).message("success");
        // The refusal still comes with status 200, since message checks that, and the group stays
        // in the directory.
        String title = call("bob", "DELETE", REST + "userMenu/group", json("{'name':'testers'}")).message("warning");
        assertEquals("You have no permission for this action", title);
        assertTrue(host.getDirectory().groupExists("testers"));
    }

    @Test
    void searchUsers() {
        // The last path segment is a search text matched against user names.
        assertEquals(List.of("alice"), texts(get("admin", "settings/allUsers/ali").json()));
    }

    @Test
    void pagesAndUserMenuLink() {
        Reply page = call("alice", "GET", "/secure/UserGroupAdminAction.jspa", null);
        assertEquals(200, page.status());
        // The user page must render without any licence text.
        assertTrue(page.body().contains("<title>My groups</title>") && !page.body().contains("licence"), page.body());
        assertEquals(200, call("admin", "GET", "/secure/ConfigurationPermissionsAction.jspa", null).status());
        assertEquals(200, call("admin", "GET", "/secure/ConfigurationPermissionsCreateGroupsAction.jspa", null).status());
        // The admin pages answer GET only.
        assertEquals(405, call("admin", "POST", "/secure/ConfigurationPermissionsAction.jspa", "").status());
        assertTrue(call("alice", "GET", "/", null).body().contains("UserGroupAdminAction.jspa"));
        // The menu link appears for a logged-in user and not for an anonymous request.
        assertFalse(call(null, "GET", "/", null).body().contains("UserGroupAdminAction.jspa"));
    }

    @Test
    void auditEvent() {
        grant("alice", null, "developers");
        post("alice", "userMenu/updateUsersInGroups", json("{'usersByGroup':{'developers':[{'name':'bob'},{'name':'carol'}]}}"))
                .message("success");
        List<AuditEvent> events = host.getAuditService().getEvents();
        AuditEvent edit = events.get(events.size() - 1);
        // The newest audit event is the group edit. Its first changed value is "[]" before and
        // includes the added user after.
        assertTrue(edit.getType().getActionI18nKey().endsWith("audit.action.edit_group"));
        assertEquals("[]", edit.getChangedValues().get(0).getFrom());
        assertTrue(edit.getChangedValues().get(0).getTo().contains("\"name\":\"carol\""));
    }
}
