/*
 * Immutable result of a licence check: a validity flag plus a message that is null when valid.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence;

public class LicenseStatus {
    private boolean valid;
    private String  errorMessage;

    public boolean isValid() {
        return valid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public LicenseStatus(boolean valid, String errorMessage) {
        this.valid = valid;
        this.errorMessage = errorMessage;
    }
}
