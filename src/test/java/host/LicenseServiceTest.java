/*
 * Builds LicenseServiceDGMImpl directly, with no server, from each licence manager and the
 * plugin's bundle. It checks the outcome of each licence state: an exception, an error text, or no
 * error.
 */
package host;

import com.atlassian.upm.api.license.entity.LicenseError;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGMImpl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LicenseServiceTest {
    private final BundleI18nResolver i18n = new BundleI18nResolver("i18n/delegating-group-management");

    @Test
    void eachLicenceStateGivesItsText() {
        LicenseServiceDGMImpl none = new LicenseServiceDGMImpl(new UnpaidLicenseManager(), i18n);
        // Without a licence, checkLicense throws a SecurityException whose message starts with the
        // bundle's text.
        SecurityException refused = assertThrows(SecurityException.class, none::checkLicense);
        assertTrue(refused.getMessage().startsWith("Delegating group management needs a licence"));
        // An EXPIRED error gives the expiry text. With the same false flag and no error, the
        // generic not-valid text is given instead.
        assertEquals("The licence of Delegating group management has expired.", new LicenseServiceDGMImpl(
                new LicensedLicenseManager(false, LicenseError.EXPIRED), i18n).getLicenseStatus().getErrorMessage());
        assertEquals("The licence of Delegating group management is not valid.", new LicenseServiceDGMImpl(
                new LicensedLicenseManager(false, null), i18n).getLicenseStatus().getErrorMessage());
        // With a valid licence, checkLicense returns normally and there is no error message.
        LicenseServiceDGMImpl valid = new LicenseServiceDGMImpl(new LicensedLicenseManager(), i18n);
        valid.checkLicense();
        assertNull(valid.getLicenseStatus().getErrorMessage());
    }
}
