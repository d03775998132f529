/*
 * Drives the plugin's REST endpoints as named users, through helpers inherited from HostTestBase,
 * and checks the replies. It also checks the host directory and audit log afterwards. Most tests
 * first set up delegation grants or create-group permissions, then send a request that one rule
 * should refuse and assert the exact warning text or HTTP status. Several tests also check that a
 * refused request left the directory unchanged, so a rule that warns but still acts would fail.
 * Warnings are compared as whole strings, so any change to a message's wording breaks these
 * assertions.
 */
package host;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules, branches and error paths the jobs rest on, through the start. */
class RulesTest extends HostTestBase {

    @Test
    void aGroupBelongsToOneGrantAtMost() {
        // Two grants are set up, the first naming developers and the second testers; their
        // returned ids let later requests edit them.
        int first = grant("alice", null, "developers");
        int second = grant("bob", null, "testers");
        String overlap = "Some groups already have a delegation grant";
        // A new grant that takes developers overlaps the first grant, so the whole request is
        // refused even though support is still free.
        assertEquals(overlap, post("admin", "configurationPermissions/",
                json("{'usersAccess':[],'groupsAccess':[],'groups':['developers','support']}")).message("warning"));
        // Moving developers into the second grant is refused too, so edits are checked against the
        // other grants just like new ones.
        assertEquals(overlap, post("admin", "configurationPermissions/",
                json("{'id':" + second + ",'usersAccess':[],'groupsAccess':[],'groups':['developers']}")).message("warning"));
        // Editing the first grant to keep developers and add support passes, so the overlap check
        // must leave out the grant being edited.
        post("admin", "configurationPermissions/",
                json("{'id':" + first + ",'usersAccess':[],'groupsAccess':[],'groups':['developers','support']}")).message("success");
        // Still two grants: the refused requests created nothing and the edit did not add a third.
        assertEquals(2, get("admin", "configurationPermissions/all").json().size());
    }

    @Test
    void deletingAMissingGrantWarns() {
        // No grant was created in this test, so id 99 is not expected to exist.
        Reply reply = call("admin", "DELETE", REST + "configurationPermissions/99", null);
        assertEquals("The delegation grant was not deleted", reply.message("warning"));
        // Besides the warning, the reply carries the reason in its description field, including
        // the id that was asked for.
        assertEquals("not found group permission by id:99", reply.json().path("description").asText());
    }

    @Test
    void createPermissionNamesAreRequiredAndUnique() {
        int id = createPermission("Leads", "bob");
        // A name of a single space counts as empty.
        assertEquals("The name is empty", post("admin", "configurationPermissionsCreateGroups/",
                json("{'name':' ','users':[],'groups':[]}")).message("warning"));
        // Leads is already taken by the permission created above.
        assertEquals("Another create-group permission has this name", post("admin", "configurationPermissionsCreateGroups/",
                json("{'name':'Leads','users':[],'groups':[]}")).message("warning"));
        // Saving Leads again under its own id succeeds, so the uniqueness check leaves out the
        // permission being edited.
        post("admin", "configurationPermissionsCreateGroups/", json("{'id':" + id + ",'name':'Leads','users':[],'groups':[]}"))
                .message("success");
    }

    @Test
    void adminEndpointsRefuseOthers() {
        // An anonymous caller gets 403 with an empty body rather than a warning message.
        Reply anonymous = get(null, "configurationPermissions/all");
        assertEquals(403, anonymous.status());
        assertEquals("", anonymous.body());
        assertEquals(403, get("alice", "configurationPermissions/all").status());
        // The user's own permission list also refuses an anonymous caller.
        assertEquals(403, get(null, "userMenu/mypermissions").status());
    }

    @Test
    void membersChangeOnlyInGrantedNonAdminGroupsForKnownUsers() {
        // Even with jira-administrators named in her grant, alice may not edit that group.
        grant("alice", null, "developers", "jira-administrators");
        assertEquals("You have no permission to edit the members of group jira-administrators", post("alice",
                "userMenu/updateUsersInGroups", json("{'usersByGroup':{'jira-administrators':[]}}")).message("warning"));
        // testers is not in alice's grant at all.
        assertEquals("You have no permission to edit the members of group testers", post("alice",
                "userMenu/updateUsersInGroups", json("{'usersByGroup':{'testers':[]}}")).message("warning"));
        // An unknown user is reported with the JSON of the entry that was sent.
        assertEquals("User not found: {\"name\":\"zed\"}", post("alice", "userMenu/updateUsersInGroups",
                json("{'usersByGroup':{'developers':[{'name':'zed'}]}}")).message("warning"));
        // The refused requests left the administrators group with admin as its only member.
        assertEquals(List.of("admin"), host.getDirectory().getUsersInGroup("jira-administrators").stream().map(u -> u.getName()).toList());
        // The audit count is taken here because posting developers with bob is expected to leave
        // the group as it was.
        int events = host.getAuditService().getEvents().size();
        post("alice", "userMenu/updateUsersInGroups", json("{'usersByGroup':{'developers':[{'name':'bob'}]}}")).message("success");
        assertEquals(events, host.getAuditService().getEvents().size(), "an unchanged group writes no audit event");
    }

    @Test
    void memberListShowsOnlyReadableGroups() {
        // alice then asks for three groups, of which only developers and testers are in this
        // grant, so support must be left out of every part of the reply.
        grant(null, "team-leads", "developers", "testers");
        JsonNode list = post("alice", "userMenu/getMemberList", json("{'groups':['developers','testers','support']}")).json();
        // allUsers lists the members of the readable groups, bob and carol here, in this order.
        assertEquals(List.of("bob", "carol"), texts(list.path("allUsers")));
        // commonUsers is expected to be empty for these two groups.
        assertEquals(0, list.path("commonUsers").size());
        assertFalse(list.path("usersByGroup").has("support"));
        assertFalse(list.path("checkPermissionMap").path("support").path("hasPermission").asBoolean());
    }

    @Test
    void creatingAGroupNeedsAHeldPermissionAndANewName() {
        int held = createPermission("Leads", "bob");
        int other = createPermission("Others", "carol");
        // alice holds no create-group permission, so she gets 403 rather than a warning.
        assertEquals(403, createGroup("alice", "qa-team", held).status());
        // bob cannot name carol's permission even though it exists; the warning quotes its id.
        assertEquals("Permission " + other + " is not one of your create-group permissions",
                createGroup("bob", "qa-team", other).message("warning"));
        // A request that names no permission is refused with a warning.
        assertEquals("Choose at least one create-group permission for the group", createGroup("bob", "qa-team").message("warning"));
        // testers already exists in the directory.
        assertEquals("A group with this name already exists", createGroup("bob", "testers", held).message("warning"));
        // None of the four refused requests created qa-team.
        assertFalse(host.getDirectory().groupExists("qa-team"));
    }

    @Test
    void relinkingNeedsEveryPermissionTheGroupHas() {
        int bobs = createPermission("Leads", "bob");
        int carols = createPermission("Others", "carol");
        createGroup("carol", "qa-team", carols).message("success");
        // qa-team is linked only to carol's permission, so bob may not relink it to his own, even
        // by naming one he holds.
        assertEquals("The group is linked to a create-group permission that you do not hold", post("bob", "userMenu/updateGroup",
                json("{'name':'qa-team','permissionIds':[" + bobs + "]}")).message("warning"));
    }

    @Test
    void deletingNeedsEveryPermissionTheGroupIsLinkedTo() {
        int bobs = createPermission("Leads", "bob");
        post("admin", "configurationPermissionsCreateGroups/", json("{'name':'Shared','users':[{'name':'bob'},{'name':'carol'}],"
                + "'groups':[]}")).message("success");
        // Index 1 relies on the list of all permissions coming back in creation order, with Leads
        // first and Shared second.
        int shared = get("admin", "configurationPermissionsCreateGroups/all").json().get(1).path("id").asInt();
        createGroup("bob", "qa-team", bobs, shared).message("success");
        // bob holds both permissions linked to qa-team and is offered the delete; carol holds only
        // Shared and is not.
        assertTrue(get("bob", "userMenu/mypermissions").body().contains("deleteCommonGroups"));
        assertFalse(get("carol", "userMenu/mypermissions").body().contains("deleteCommonGroups"));
        // carol's delete is refused with a warning, and the next line checks that the group
        // survived.
        call("carol", "DELETE", REST + "userMenu/group", json("{'name':'qa-team'}")).message("warning");
        assertTrue(host.getDirectory().groupExists("qa-team"));
    }

    @Test
    void userSearchNeedsAGroupPermissionAndTwoLetters() {
        // carol has no create-group permission yet, so the search is refused.
        assertEquals(403, get("carol", "settings/allUsers/al").status());
        createPermission("Leads", "carol");
        assertEquals(List.of("alice"), texts(get("carol", "settings/allUsers/al").json()));
        // A one-letter query gives an empty list rather than 403.
        assertEquals(0, get("carol", "settings/allUsers/a").json().size());
        // The directory data is expected to list dave as inactive, so even the admin's search
        // finds no one.
        assertEquals(0, get("admin", "settings/allUsers/dave").json().size(), "inactive users are not found");
    }
}
