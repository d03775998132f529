/*
 * Supplies the plugin's licence manager with a licence that is always installed, whose validity
 * and error come from the constructor. The no-argument form gives a valid licence with no error,
 * so the path where no licence is installed is never taken through this class.
 */
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/** Test code only: a licence manager that holds a valid licence, or one failing with the given error. */
class LicensedLicenseManager implements PluginLicenseManager {
    private final boolean valid;
    private final LicenseError error;

    LicensedLicenseManager() {
        this(true, null);
    }

    LicensedLicenseManager(boolean valid, LicenseError error) {
        this.valid = valid;
        this.error = error;
    }

    @Override
    public Option<PluginLicense> getLicense() {
        return Option.some(new PluginLicense() {
            @Override
            public boolean isValid() {
                return valid;
            }

            @Override
            public Option<LicenseError> getError() {
                // A null error maps to none, because Option.some throws on null.
                return error == null ? Option.none() : Option.some(error);
            }
        });
    }
}
