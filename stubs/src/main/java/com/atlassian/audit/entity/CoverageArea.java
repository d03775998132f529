/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.audit.entity;

public enum CoverageArea {
    ECOSYSTEM
}
