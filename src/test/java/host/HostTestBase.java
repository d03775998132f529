/*
 * Base class for the HTTP tests. Before each test it builds a HostServer with the licence manager
 * from the overridable licenseManager hook, starts it, and stops it afterwards. call sends
 * requests with Basic authentication for a user name and a fixed password. Each reply comes back
 * as a Reply that can parse JSON and check a MessageDto. Further helpers post grants, create-group
 * permissions and groups, and return the new ids taken from the reply's object.
 */
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Starts the stand-in host on a free port for each test and calls it over HTTP as users do. */
abstract class HostTestBase {
    static final String REST = "/rest/dgm/1.0/";
    static final ObjectMapper JSON = new ObjectMapper();
    private final HttpClient http = HttpClient.newHttpClient();
    HostServer host;

    /**
     * Subclasses override this to start the host in another licence state, as LicenceGateTest
     * does.
     */
    PluginLicenseManager licenseManager() {
        return new LicensedLicenseManager();
    }

    @BeforeEach
    void startHost() throws IOException {
        // Port 0 is passed, and URLs are later built from getPort, so each test talks to the port
        // the server actually bound.
        host = new HostServer(licenseManager(), 0);
        host.start();
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    record Reply(int status, String body) {
        JsonNode json() {
            try {
                return JSON.readTree(body);
            } catch (IOException e) {
                throw new AssertionError("not JSON: " + body, e);
            }
        }

        /** The title of a MessageDto, after checking its type. */
        String message(String type) {
            // The status is checked before the type. Passing the body as the failure message shows
            // the reply text when an assertion fails.
            assertEquals(200, status, body);
            assertEquals(type, json().path("type").asText(), body);
            return json().path("title").asText();
        }
    }

    Reply call(String user, String method, String path, String body) {
        // A null body sends no body and, below, no Content-Type header either.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host.getPort() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (body != null) {
            request.header("Content-Type", "application/json");
        }
        if (user != null) {
            // The password is always "x", so "admin" is sent as the Base64 of "admin:x".
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        try {
            HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
            return new Reply(response.statusCode(), response.body());
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    Reply get(String user, String restPath) {
        return call(user, "GET", REST + restPath, null);
    }

    Reply post(String user, String restPath, String body) {
        return call(user, "POST", REST + restPath, body);
    }

    /** Single quotes stand for double quotes, to keep the bodies readable. */
    static String json(String text) {
        // For example, {'a':'b'} becomes {"a":"b"}. Any apostrophe in a value is turned into a
        // quote as well.
        return text.replace('\'', '"');
    }

    /** An admin's delegation grant: the users and groups in access may manage the groups. */
    int grant(String accessUser, String accessGroup, String... groups) {
        // A null user or group becomes an empty array, so a grant can give access through a user
        // only or a group only.
        String users = accessUser == null ? "[]" : "[{'name':'" + accessUser + "'}]";
        String access = accessGroup == null ? "[]" : "['" + accessGroup + "']";
        Reply reply = post("admin", "configurationPermissions/", json("{'usersAccess':" + users + ",'groupsAccess':" + access
                + ",'groups':" + names(groups) + "}"));
        reply.message("success");
        // Read from the object field of the success message. asInt gives 0 if the id is missing.
        return reply.json().path("object").path("id").asInt();
    }

    /** An admin's create-group permission for one user. */
    int createPermission(String name, String user) {
        Reply reply = post("admin", "configurationPermissionsCreateGroups/",
                json("{'name':'" + name + "','users':[{'name':'" + user + "'}],'groups':[]}"));
        reply.message("success");
        return reply.json().path("object").path("id").asInt();
    }

    /** A user creates a group linked to the given create-group permissions. */
    Reply createGroup(String user, String group, int... permissionIds) {
        // With no ids the body carries "permissionIds":[].
        List<String> ids = new ArrayList<>();
        for (int id : permissionIds) {
            ids.add(String.valueOf(id));
        }
        return post(user, "userMenu/group", json("{'name':'" + group + "','permissionIds':[" + String.join(",", ids) + "]}"));
    }

    static String names(String... names) {
        // For "a" and "b" this gives ['a','b'], which json() then turns into double quotes.
        return names.length == 0 ? "[]" : "['" + String.join("','", names) + "']";
    }

    static List<String> texts(JsonNode array) {
        List<String> result = new ArrayList<>();
        // Object nodes give their name field and other nodes their text, so lists of users and
        // lists of group names both read as lists of names.
        array.forEach(node -> result.add(node.isObject() ? node.path("name").asText() : node.asText()));
        return result;
    }
}
