/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.plugin.webfragment.model;

/** The context a web fragment is shown in; this host has nothing to put in it. */
public class JiraHelper {
}
