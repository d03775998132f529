/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.upm.api.license.entity;

import com.atlassian.upm.api.util.Option;

public interface PluginLicense {
    boolean isValid();

    /** Why the licence is not valid; none when it is. */
    Option<LicenseError> getError();
}
