/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.util;

/** Injected into the plugin's permission checkers; they call nothing on it. */
public interface I18nHelper {
}
