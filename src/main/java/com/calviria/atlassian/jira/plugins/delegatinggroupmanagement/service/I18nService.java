package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service;

import com.atlassian.sal.api.message.I18nResolver;

import java.io.Serializable;
import java.util.Arrays;

import org.springframework.stereotype.Component;

/**
 * Resolves the plugin's i18n keys. A key with no text comes back as itself, so a caller may pass
 * ready text in its place.
 */
@Component
public class I18nService {

    private final I18nResolver i18nResolver;

    public I18nService(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;
    }

    public String getMessage(String key, Object... parameters) {
        Serializable[] arguments = Arrays.stream(parameters)
                .map(parameter -> parameter instanceof Serializable ? (Serializable) parameter : String.valueOf(parameter))
                .toArray(Serializable[]::new);
        return i18nResolver.getText(key, arguments);
    }
}
