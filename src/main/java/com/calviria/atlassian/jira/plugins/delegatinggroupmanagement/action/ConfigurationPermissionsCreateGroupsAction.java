/*
 * GET-only Jira web action behind the create-groups permissions configuration page, giving its
 * view the plugin license status from `LicenseServiceDGM`.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.action;

import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseServiceDGM;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence.LicenseStatus;

@SupportedMethods({RequestMethod.GET})
public class ConfigurationPermissionsCreateGroupsAction extends JiraWebActionSupport {
    private final LicenseServiceDGM licenseServiceDGM;


    public ConfigurationPermissionsCreateGroupsAction(LicenseServiceDGM licenseServiceDGM) {
        this.licenseServiceDGM = licenseServiceDGM;
    }

    // Asks the license service on each call, so the view always sees the current license state.
    public LicenseStatus getLicenseStatus() {
        return licenseServiceDGM.getLicenseStatus();
    }
}
