/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.util.json;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
