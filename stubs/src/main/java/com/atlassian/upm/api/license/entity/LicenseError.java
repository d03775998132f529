/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.upm.api.license.entity;

/** Why an installed licence is not valid. */
public enum LicenseError {
    EXPIRED,
    TYPE_MISMATCH,
    USER_MISMATCH,
    VERSION_MISMATCH
}
