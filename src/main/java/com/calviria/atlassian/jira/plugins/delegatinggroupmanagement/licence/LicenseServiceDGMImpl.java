/*
 * Turns the licence held by the plugin licence manager into a LicenseStatus and offers a guard
 * that throws when that status is not valid. getLicenseStatus reads the licence afresh on every
 * call, picks a localized message key for each failure case, logs it as a warning and returns it.
 * checkLicense builds on getLicenseStatus, so callers can either inspect the status or let the
 * exception stop the operation.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.licence;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServiceDGMImpl implements LicenseServiceDGM {
    private final Logger log = LoggerFactory.getLogger(LicenseServiceDGMImpl.class);
    private final PluginLicenseManager pluginLicenseManager;
    private final I18nResolver i18nResolver;

    public LicenseServiceDGMImpl(PluginLicenseManager pluginLicenseManager, I18nResolver i18nResolver) {
        this.pluginLicenseManager = pluginLicenseManager;
        this.i18nResolver = i18nResolver;
    }

    @Override
    public LicenseStatus getLicenseStatus() {
        // The licence is fetched on each call rather than cached, so changes made in the licence
        // manager show up straight away.
        Option<PluginLicense> licenseOption = pluginLicenseManager.getLicense();
        if (licenseOption.isDefined()) {
            PluginLicense license = licenseOption.get();
            // Only an invalid licence needs an error message; a valid one falls through to the
            // successful status at the end.
            if (!license.isValid()) {
                Option<LicenseError> licenseErrorOption = license.getError();
                if (licenseErrorOption.isDefined()) {
                    LicenseError licenseError = licenseErrorOption.get();
                    // The key suffix is the enum constant's name, so a constant named EXPIRED
                    // resolves the key ending in ".license.error.EXPIRED"; each constant needs a
                    // matching entry in the message bundle.
                    String message = i18nResolver.getText("com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.license.error." + licenseError.name());
                    log.warn(message);
                    return new LicenseStatus(false, message);
                } else {
                    // An invalid licence that reports no specific error falls back to the generic
                    // INVALID key.
                    String message = i18nResolver.getText("com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.license.error.INVALID");
                    log.warn(message);
                    return new LicenseStatus(false, message);
                }
            }
        } else {
            // No licence installed at all is reported with the REQUIRED key.
            String message = i18nResolver.getText("com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.license.error.REQUIRED");
            log.warn(message);
            return new LicenseStatus(false, message);
        }
        // The success status carries a null message, so callers should read the message only when
        // isValid is false.
        return new LicenseStatus(true, null);
    }

    @Override
    public void checkLicense() throws SecurityException {
        LicenseStatus licenseStatus = getLicenseStatus();
        // SecurityException is unchecked, so callers are not forced to catch it; its message is
        // the localized text chosen by getLicenseStatus.
        if (!licenseStatus.isValid()) {
            log.error("Delegating group management - license isn't valid");
            throw new SecurityException(licenseStatus.getErrorMessage());
        }
    }
}
