/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {
    String getText(String key);

    String getText(String key, Serializable... arguments);
}
