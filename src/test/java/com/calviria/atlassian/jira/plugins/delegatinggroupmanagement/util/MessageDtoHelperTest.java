/*
 * Runs MessageDtoHelper over I18nService, backed by the plugin's own message bundle. It checks
 * where each argument lands, what the type and reload flag are, and how a payload is carried.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.util;

import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service.I18nService;

import host.BundleI18nResolver;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageDtoHelperTest {
    private final MessageDtoHelper helper = new MessageDtoHelper(new I18nService(new BundleI18nResolver("i18n/delegating-group-management")));

    @Test
    void parametersFillTheTitleAndTextBesideAKeyBecomesTheDescription() {
        // The group name fills the title's placeholder, and the second key resolves to the
        // description text. Success messages ask the page to reload.
        MessageDto created = helper.success("message.group.created", "message.group.created.description", "qa-team");
        assertEquals("Group qa-team was created", created.getTitle());
        assertEquals("The group is linked to the chosen create-group permissions.", created.getDescription());
        assertTrue(created.isReload());

        // This text is not a key, so it comes back unchanged and becomes the description. A
        // warning does not ask for a reload.
        MessageDto warning = helper.warning("message.delete.error", "not found created group permission by id:7");
        assertEquals(MessageType.warning, warning.getType());
        assertEquals("The create-group permission was not deleted", warning.getTitle());
        assertEquals("not found created group permission by id:7", warning.getDescription());
        assertFalse(warning.isReload());

        // A Long argument fills the title's placeholder, here with 7.
        assertEquals("Permission 7 is not one of your create-group permissions",
                helper.warning("message.not.valid.permission.id", 7L).getTitle());
        // successWithObject carries the given value unchanged as the message object.
        assertEquals("payload", helper.successWithObject("message.setting.created", "payload").getObject());
    }
}
