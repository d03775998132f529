/*
 * Builds audit events for group and group-setting actions and submits them through the injected
 * AuditService. Each method that builds an event first makes an AuditType from i18n category and
 * action keys at ECOSYSTEM coverage and BASE level. It then names the plugin as the one affected
 * object and adds reason or group attributes, or before and after changed values, as the action
 * needs, before calling auditService.audit. The permission-setting methods come in thin wrappers
 * that fix the action key and pass null for the side of the change that does not exist. Any
 * exception while building or submitting is logged and rethrown wrapped in a RuntimeException, so
 * audit failures reach the caller.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditAttribute;
import com.atlassian.audit.entity.AuditEvent;
import com.atlassian.audit.entity.AuditResource;
import com.atlassian.audit.entity.AuditType;
import com.atlassian.audit.entity.ChangedValue;
import com.atlassian.audit.entity.CoverageArea;
import com.atlassian.audit.entity.CoverageLevel;
import com.atlassian.jira.auditing.AssociatedItem.Type;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ResultOfCheckPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AuditLogService {

    private static final Logger log = LoggerFactory.getLogger(AuditLogService.class);

    private final AuditService auditService;

    /**
     * PLUGIN_NAME and PLUGIN_KEY name and identify the affected plugin resource on every event;
     * the other constants are passed as keys to fromI18nKeys or to the attribute and changed-value
     * builders.
     */
    private static final String PLUGIN_KEY = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.plugin.key";
    private static final String PLUGIN_NAME = "Delegating group management";
    /**
     * The two categories split the events: edit, read, create and update of a group use
     * CATEGORY_ACTIONS_WITH_GROUPS, while both delete methods and all permission-setting methods
     * use CATEGORY_ACTIONS_WITH_GROUP_SETTINGS.
     */
    private static final String CATEGORY_ACTIONS_WITH_GROUPS = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.category.actions.withgroup";
    private static final String CATEGORY_ACTIONS_WITH_GROUP_SETTINGS = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.category.actions.withgroupsettings";
    private static final String ACTION_CREATE_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.create_group";
    private static final String ACTION_DELETE_INFORMATION_ABOUT_CREATED_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.delete_information_about_created_group";
    private static final String ACTION_DELETE_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.delete_group";
    /**
     * ACTION_EDIT_GROUP is shared by recordLogEditGroup and recordLogUpdateCommonGroup, which
     * differ in the changed value they carry and in the order of their attributes.
     */
    private static final String ACTION_EDIT_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.edit_group";
    private static final String ACTION_READ_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.read_group";
    private static final String ACTION_DELETE_DELEGATE_CREATE_GROUP_PERMISSION = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.delete_settings_for_delegation_of_groups_creation";
    private static final String ACTION_EDIT_DELEGATE_CREATE_GROUP_PERMISSION = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.edit_settings_for_delegation_of_groups_creation";
    private static final String ACTION_CREATE_DELEGATE_CREATE_GROUP_PERMISSION = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.create_settings_for_delegation_of_groups_creation";
    private static final String ACTION_CREATE_DELEGATE_GROUP_PERMISSION = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.create_delegated_group_settings";
    private static final String ACTION_EDIT_DELEGATE_GROUP_PERMISSION = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.edit_delegated_group_settings";
    private static final String ACTION_DELETE_DELEGATE_GROUP_PERMISSION = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.action.delete_delegated_group_settings";
    /**
     * One event can carry several ATTRIBUTE_GROUP and ATTRIBUTE_REASON entries, because
     * recordLogReadGroup adds one pair for each map entry.
     */
    private static final String ATTRIBUTE_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.group.label";
    private static final String ATTRIBUTE_REASON = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.reason.label";
    /**
     * No method records more than two changed values; recordLogCreateCommonGroup is the only one
     * that records two.
     */
    private static final String CHANGE_VALUE_USERS = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.changevalue.users.label";
    private static final String CHANGE_VALUE_GROUP = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.changevalue.group.label";
    private static final String CHANGE_VALUE_LINKED_PERMISSIONS = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.changevalue.linkedpermissions.label";
    private static final String CHANGE_VALUE_DELEGATED_CREATE_GROUP_SETTINGS = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.changevalue.setting_for_delegation_of_groups_creation.label";
    private static final String CHANGE_VALUE_DELEGATED_GROUP_SETTINGS = "com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.audit.changevalue.delegated_group_settings.label";

    @Autowired
    public AuditLogService(AuditService auditService) {
        this.auditService = auditService;
    }


    /**
     * Records a change to a group's users with the lists before and after, plus the
     * permission-check result as the reason. No event is recorded when the two values returned by
     * UserDto.sortUsers are equal.
     */
    public void recordLogEditGroup(String groupName, ResultOfCheckPermission checkPermission, Collection<UserDto> oldValue, Collection<UserDto> newValue) {
        try {
            // The comparison and the logged strings both use the values returned by
            // UserDto.sortUsers, not the collections the caller passed in.
            oldValue = UserDto.sortUsers(oldValue);
            newValue = UserDto.sortUsers(newValue);
            // Objects.equals counts two nulls as equal, so if both returned values are null the
            // method returns without recording anything.
            if (Objects.equals(oldValue, newValue)) {
                return;
            }
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUPS,
                            ACTION_EDIT_GROUP).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            // Each event built in this class has this single affected object, typed by the name of
            // AssociatedItem.Type.PLUGIN and identified by PLUGIN_KEY.
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<AuditAttribute> extraAttributes = new ArrayList<>();

            AuditAttribute.Builder groupAttribute = new AuditAttribute.Builder(ATTRIBUTE_GROUP, groupName);
            extraAttributes.add(groupAttribute.build());

            // A null checkPermission fails here and reaches the caller as the wrapped
            // RuntimeException.
            AuditAttribute.Builder reasonAttribute = new AuditAttribute.Builder(ATTRIBUTE_REASON, checkPermission.toString());
            extraAttributes.add(reasonAttribute.build());

            List<ChangedValue> changedValues = new ArrayList<>();

            // Both sides are stored as the String.valueOf text of the collections, so a null side
            // becomes the text null and the format follows the collection's toString.
            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_USERS).from(String.valueOf(oldValue)).to(String.valueOf(newValue)).build());


            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .appendExtraAttributes(extraAttributes)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            // Every failure lands here, including the null-reason case above and errors raised by
            // auditService.audit; it is logged and rethrown unchecked with the cause kept.
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Records one read event that covers several groups. Each map entry adds a group attribute
     * followed by its reason attribute, in the map's iteration order. An empty map still produces
     * an event, with no extra attributes and no changed values.
     */
    public void recordLogReadGroup(Map<String, ResultOfCheckPermission> checkPermissionMap) {
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUPS,
                    ACTION_READ_GROUP).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<AuditAttribute> extraAttributes = new ArrayList<>();

            for (Map.Entry<String, ResultOfCheckPermission> entry : checkPermissionMap.entrySet()) {
                AuditAttribute.Builder groupAttribute = new AuditAttribute.Builder(ATTRIBUTE_GROUP, entry.getKey());
                extraAttributes.add(groupAttribute.build());

                // A null map value fails at toString, and a null map fails earlier at entrySet;
                // both are rethrown wrapped by the catch below.
                AuditAttribute.Builder reasonAttribute = new AuditAttribute.Builder(ATTRIBUTE_REASON, entry.getValue().toString());
                extraAttributes.add(reasonAttribute.build());
            }

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .affectedObjects(affectedObjects)
                    .appendExtraAttributes(extraAttributes)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Records group creation as a group change from null to groupName together with the
     * linked-permissions change. Here the group appears only as a changed value, not as an
     * attribute.
     */
    public void recordLogCreateCommonGroup(String groupName, String oldLinkedPermissions, String newLinkedPermissions, ResultOfCheckPermission checkPermission) {
        // A null group name is skipped silently before the try, so no event is recorded and
        // nothing is thrown.
        if (groupName == null) {
            return;
        }
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUPS,
                    ACTION_CREATE_GROUP).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<AuditAttribute> extraAttributes = new ArrayList<>();

            AuditAttribute.Builder reasonAttribute = new AuditAttribute.Builder(ATTRIBUTE_REASON, checkPermission.toString());
            extraAttributes.add(reasonAttribute.build());

            List<ChangedValue> changedValues = new ArrayList<>();

            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_GROUP).from(null).to(groupName).build());
            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_LINKED_PERMISSIONS).from(oldLinkedPermissions).to(newLinkedPermissions).build());

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .appendExtraAttributes(extraAttributes)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Records an edit of a group's linked permissions under the same action key as
     * recordLogEditGroup. Unlike that method, it adds the reason attribute before the group
     * attribute, and it has no check that skips unchanged values. It skips a null group name in
     * the same way as recordLogCreateCommonGroup.
     */
    public void recordLogUpdateCommonGroup(String groupName, String oldLinkedPermissions, String newLinkedPermissions, ResultOfCheckPermission checkPermission) {
        if (groupName == null) {
            return;
        }
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUPS, ACTION_EDIT_GROUP).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<AuditAttribute> extraAttributes = new ArrayList<>();

            AuditAttribute.Builder reasonAttribute = new AuditAttribute.Builder(ATTRIBUTE_REASON, checkPermission.toString());
            extraAttributes.add(reasonAttribute.build());

            extraAttributes.add(new AuditAttribute.Builder(ATTRIBUTE_GROUP, groupName).build());

            List<ChangedValue> changedValues = new ArrayList<>();

            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_LINKED_PERMISSIONS).from(oldLinkedPermissions).to(newLinkedPermissions).build());

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .appendExtraAttributes(extraAttributes)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Records the removal of stored information about a created group as a group change from
     * groupName to null, filed under the group-settings category. Unlike the create and update
     * methods, it has no null guard, so a null groupName still reaches the builders.
     */
    public void recordLogDeleteInformationAboutCreatedGroup(String groupName, ResultOfCheckPermission checkPermission) {
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUP_SETTINGS,
                    ACTION_DELETE_INFORMATION_ABOUT_CREATED_GROUP).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<AuditAttribute> extraAttributes = new ArrayList<>();

            AuditAttribute.Builder reasonAttribute = new AuditAttribute.Builder(ATTRIBUTE_REASON, checkPermission.toString());
            extraAttributes.add(reasonAttribute.build());

            List<ChangedValue> changedValues = new ArrayList<>();

            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_GROUP).from(groupName).to(null).build());

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .appendExtraAttributes(extraAttributes)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Builds the same event shape as recordLogDeleteInformationAboutCreatedGroup, down to the
     * category, so only ACTION_DELETE_GROUP tells the two apart in the audit log.
     */
    public void recordLogDeleteCommonGroup(String groupName, ResultOfCheckPermission checkPermission) {
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUP_SETTINGS,
                    ACTION_DELETE_GROUP).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<AuditAttribute> extraAttributes = new ArrayList<>();

            AuditAttribute.Builder reasonAttribute = new AuditAttribute.Builder(ATTRIBUTE_REASON, checkPermission.toString());
            extraAttributes.add(reasonAttribute.build());

            List<ChangedValue> changedValues = new ArrayList<>();

            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_GROUP).from(groupName).to(null).build());

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .appendExtraAttributes(extraAttributes)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Deletion of the creation-delegation setting, so the new side is null.
     */
    public void recordLogDeleteCreateGroupPermission(String oldValue) {
        recordLogCreateGroupPermission(ACTION_DELETE_DELEGATE_CREATE_GROUP_PERMISSION, oldValue, null);
    }

    public void recordLogEditCreateGroupPermission(String oldValue, String newValue) {
        recordLogCreateGroupPermission(ACTION_EDIT_DELEGATE_CREATE_GROUP_PERMISSION, oldValue, newValue);
    }

    /**
     * Shared builder for events about the creation-delegation setting. The action key comes from
     * the caller and goes to fromI18nKeys as given. The event has no reason or group attribute,
     * only the one changed value. For example, recordLogNewCreateGroupPermission("x") records a
     * change from null to x under ACTION_CREATE_DELEGATE_CREATE_GROUP_PERMISSION.
     */
    public void recordLogCreateGroupPermission(String action, String oldValue, String newValue) {
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUP_SETTINGS,
                    action).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<ChangedValue> changedValues = new ArrayList<>();

            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_DELEGATED_CREATE_GROUP_SETTINGS).from(oldValue).to(newValue).build());

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    /**
     * Creation passes null as the old value, the reverse of the delete wrapper.
     */
    public void recordLogNewCreateGroupPermission(String newValue) {
        recordLogCreateGroupPermission(ACTION_CREATE_DELEGATE_CREATE_GROUP_PERMISSION, null, newValue);
    }

    /**
     * Same shape as recordLogCreateGroupPermission, but the change is labelled
     * CHANGE_VALUE_DELEGATED_GROUP_SETTINGS. The three wrappers below fix the action key and pass
     * null for the side that does not exist.
     */
    public void recordLogGroupPermission(String action, String oldValue, String newValue) {
        try {
            AuditType auditType = AuditType.fromI18nKeys(CoverageArea.ECOSYSTEM, CoverageLevel.BASE, CATEGORY_ACTIONS_WITH_GROUP_SETTINGS,
                    action).build();

            List<AuditResource> affectedObjects = new ArrayList<>();
            affectedObjects.add(AuditResource.builder(PLUGIN_NAME, Type.PLUGIN.name()).id(PLUGIN_KEY).build());

            List<ChangedValue> changedValues = new ArrayList<>();

            changedValues.add(new ChangedValue.Builder(CHANGE_VALUE_DELEGATED_GROUP_SETTINGS).from(oldValue).to(newValue).build());

            AuditEvent auditEvent = AuditEvent.builder(auditType)
                    .changedValues(changedValues)
                    .affectedObjects(affectedObjects)
                    .build();

            auditService.audit(auditEvent);
        } catch (Exception e) {
            log.error("Created audit log exception", e);
            throw new RuntimeException("Created audit log exception. more info in logs.", e);
        }
    }

    public void recordLogNewGroupPermission(String newValue) {
        recordLogGroupPermission(ACTION_CREATE_DELEGATE_GROUP_PERMISSION, null, newValue);
    }

    public void recordLogDeleteGroupPermission(String oldValue) {
        recordLogGroupPermission(ACTION_DELETE_DELEGATE_GROUP_PERMISSION, oldValue, null);
    }

    public void recordLogEditGroupPermission(String oldValue, String newValue) {
        recordLogGroupPermission(ACTION_EDIT_DELEGATE_GROUP_PERMISSION, oldValue, newValue);
    }
}
