/*
 * Starts the host with a licence manager that reports no licence. It checks that REST calls, admin
 * pages and the menu link are all blocked.
 */
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The start as README runs it: the stand-in licence manager answers that there is no licence. */
class LicenceGateTest extends HostTestBase {

    /**
     * Overrides the base hook, so startHost builds the server with this manager.
     */
    @Override
    PluginLicenseManager licenseManager() {
        return new UnpaidLicenseManager();
    }

    @Test
    void everyJobIsRefusedWithoutALicence() {
        Reply rest = get("admin", "configurationPermissions/allAdminGroups");
        assertEquals(403, rest.status());
        // The refusal is a plain-text 403, not a MessageDto.
        assertEquals("License not valid", rest.body());
        assertTrue(call("admin", "GET", "/secure/ConfigurationPermissionsAction.jspa", null).body()
                .contains("Delegating group management needs a licence."));
        // The menu link is hidden even for an admin.
        assertFalse(call("admin", "GET", "/", null).body().contains("UserGroupAdminAction.jspa"));
    }
}
