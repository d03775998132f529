/*
 * GET-only Jira web action behind the permissions configuration page, exposing the current plugin
 * license status to its view.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseStatus;

@SupportedMethods({RequestMethod.GET})
public class ConfigurationPermissionsAction extends JiraWebActionSupport {
    private final LicenseServiceDGM licenseServiceDGM;


    public ConfigurationPermissionsAction(LicenseServiceDGM licenseServiceDGM) {
        this.licenseServiceDGM = licenseServiceDGM;
    }

    // Asks the license service on each call and does not cache the result.
    public LicenseStatus getLicenseStatus() {
        return licenseServiceDGM.getLicenseStatus();
    }
}
