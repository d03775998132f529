/*
 * Builds warning and success MessageDto objects from message keys by localizing them through
 * I18nService. The single-key variants localize one message, while the two-key variants produce a
 * title and a description. Some variants also attach an arbitrary object to the result. Each
 * method resolves its text before calling the matching MessageDto factory.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.util;

import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service.I18nService;

public class MessageDtoHelper {

    private final I18nService i18nService;

    public MessageDtoHelper(I18nService i18nService) {
        this.i18nService = i18nService;
    }

    /**
     * The varargs parameters are passed through with the key for localization; none are needed for
     * a plain message.
     */
    public  MessageDto warning(String messageKey, Object...parameters) {
        String localizedMessage = i18nService.getMessage(messageKey, parameters);
        return MessageDto.warning(localizedMessage);
    }

    /**
     * Only the title receives the parameters; the description key is localized without any, so
     * placeholders in the description text stay unfilled.
     */
    public  MessageDto warning(String titleKey, String descriptionKey, Object...parameters) {
        String localizedTitle = i18nService.getMessage(titleKey, parameters);
        String localizedDescription = i18nService.getMessage(descriptionKey);
        return MessageDto.warning(localizedTitle, localizedDescription);
    }

    public  MessageDto success(String messageKey, Object...parameters) {
        String localizedMessage = i18nService.getMessage(messageKey, parameters);
        return MessageDto.success(localizedMessage);
    }

    /**
     * Same split as the warning variant: parameters fill the title only, never the description.
     */
    public  MessageDto success(String titleKey, String descriptionKey, Object...parameters) {
        String localizedTitle = i18nService.getMessage(titleKey, parameters);
        String localizedDescription = i18nService.getMessage(descriptionKey);
        return MessageDto.success(localizedTitle, localizedDescription);
    }

    /**
     * The object is handed to MessageDto unchanged, and it is not included in the localization
     * parameters.
     */
    public  MessageDto successWithObject(String messageKey, Object object, Object...parameters) {
        String localizedMessage = i18nService.getMessage(messageKey, parameters);
        return MessageDto.success(localizedMessage, object);
    }

    /**
     * Combines title, parameter-free description and attached object in one success message.
     */
    public  MessageDto successWithDescriptionAndObject(String titleKey, String descriptionKey, Object object, Object...parameters) {
        String localizedTitle = i18nService.getMessage(titleKey, parameters);
        String localizedDescription = i18nService.getMessage(descriptionKey);
        return MessageDto.success(localizedTitle, localizedDescription, object);
    }

}
