/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The plugin's licence, or none when no licence is installed. */
    Option<PluginLicense> getLicense();
}
