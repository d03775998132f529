/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.web.action;

public class JiraWebActionSupport {
    public static final String SUCCESS = "success";

    /** Runs the action and names the view to render. */
    public String execute() throws Exception {
        return SUCCESS;
    }
}
