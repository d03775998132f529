/*
 * Contract for reporting the plugin licence state and enforcing a valid licence.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence;

public interface LicenseServiceDGM {
    LicenseStatus getLicenseStatus();
    void checkLicense() throws SecurityException;
}
