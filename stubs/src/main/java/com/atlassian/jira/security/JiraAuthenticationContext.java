/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.user.ApplicationUser;

public interface JiraAuthenticationContext {
    /** The user of the current request, or null when it is anonymous. */
    ApplicationUser getLoggedInUser();
}
