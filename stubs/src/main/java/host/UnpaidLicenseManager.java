/* Stand-in for the Marketplace licence (UPM's PluginLicenseManager): no licence can be had here, so it always answers that there is none. */
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public class UnpaidLicenseManager implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}
