/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
