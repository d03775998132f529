/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.security.request;

public enum RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}
