/*
 * Serves the REST endpoints under /configurationPermissionsCreateGroups/ that list, save and
 * delete create-group permissions. Each permission is a named record holding users and groups, and
 * CreateGPermissionManager stores it. Every endpoint first calls the admin and licence check on
 * GroupManagerPermissionChecker before it reads or writes anything. Saving validates the name,
 * resolves user keys through UserUtils and group names through GroupManager, and then edits or
 * creates depending on the ID. Deleting removes the permission and then updates the created-group
 * links for the same ID. All results go back as DTOs or localized MessageDto replies.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.CreateGPermissionDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreateGPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service.I18nService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.util.MessageDtoHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/configurationPermissionsCreateGroups/")
@Produces({"application/json"})
public class ConfigurationPermissionsCreateGroupsRest {
    private final GroupManager groupManager;
    private final CreateGPermissionManager createGPermissionManager;
    private final GroupManagerPermissionChecker groupManagerPermissionChecker;
    private final UserUtils userUtils;
    private final CreatedGroupManager createdGroupManager;
    private final I18nService i18nService;
    private final MessageDtoHelper messageDtoHelper;

    @Inject
    public ConfigurationPermissionsCreateGroupsRest( GroupManager groupManager,
                                                     CreateGPermissionManager createGPermissionManager,
                                                     GroupManagerPermissionChecker groupManagerPermissionChecker,
                                                     UserUtils userUtils,
                                                     CreatedGroupManager createdGroupManager,
                                                     I18nService i18nService) {
        this.groupManager = groupManager;
        this.createGPermissionManager = createGPermissionManager;
        this.groupManagerPermissionChecker = groupManagerPermissionChecker;
        this.userUtils = userUtils;
        this.createdGroupManager = createdGroupManager;
        this.i18nService = i18nService;
        // The message helper is built here from the injected I18nService rather than injected, so
        // each resource has its own instance that turns message keys into localized replies.
        this.messageDtoHelper = new MessageDtoHelper(i18nService);
    }

    @GET
    @Path("/all")
    @Produces({MediaType.APPLICATION_JSON})
    public List<CreateGPermissionDto> getAllGroupPermissions() {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        List<CreateGPermission> all = createGPermissionManager.getAll();
        List<CreateGPermissionDto> allDto = new ArrayList<>();
        // A null result from the manager leaves the list empty, so the response is an empty sorted
        // list.
        if (all != null) {
            allDto = all.stream().map(createGPermission -> new CreateGPermissionDto(createGPermission, userUtils)).collect(Collectors.toList());
        }

        return CreateGPermissionDto.sortCreateGroupPermissions(allDto);
    }

    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public MessageDto addGroupPermission(CreateGPermissionDto createGPermissionDto) {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();

        if (createGPermissionDto == null) {
            return messageDtoHelper.warning("message.data.null");
        }
        // A name made only of spaces counts as empty here, but the untrimmed name is what gets
        // stored and compared below.
        if (createGPermissionDto.getName() == null || createGPermissionDto.getName().trim().isEmpty()) {
            return messageDtoHelper.warning("message.name.empty");
        }
        // The name clashes only with a record that has a different ID, so editing a record without
        // renaming it passes. For example, stored record 5 named "Team A" and a DTO with ID 5
        // pass, while a DTO with a null ID and the same name is rejected because Objects.equals(5,
        // null) is false. The comparison is exact and case-sensitive.
        if (createGPermissionManager.getAll().stream().anyMatch(createGPermission ->
                Objects.equals(createGPermission.getName(), createGPermissionDto.getName()) &&
                        !Objects.equals(createGPermission.getID(), createGPermissionDto.getId()))) {

            return messageDtoHelper.warning("message.name.not.unique");
        }

        List<ApplicationUser> users = userUtils.getExistingUsers(createGPermissionDto.getUsers());
        // The DTO's group names are joined into one string and split again on commas, and names
        // that GroupManager cannot find are dropped without a warning.
        Set<Group> groups = getGroupsFromString(StringParser.listToString(
                createGPermissionDto.getGroupsNamesAccess()));

        CreateGPermission permission = null;
        // An ID of 0 is treated like a missing ID, so it creates a new permission instead of
        // editing record 0.
        if (createGPermissionDto.getId() != null && createGPermissionDto.getId() != 0) {
            permission = createGPermissionManager.edit(createGPermissionDto.getId(), users, groups,
                    createGPermissionDto.getName());
        } else {
            permission = createGPermissionManager.create(users, groups, createGPermissionDto.getName());
        }
        return messageDtoHelper.successWithObject("message.setting.created",
                new CreateGPermissionDto(permission, userUtils));
    }

    // Resolves each comma-separated name through GroupManager and keeps only the groups that
    // exist, so an empty or fully unknown list yields an empty set.
    private Set<Group> getGroupsFromString(String groupNames) {
        Set<Group> groups = new HashSet<>();
        List<String> groupNameList = Utils.splitCommaString(groupNames);

        for (String groupName : groupNameList) {
            Group group = groupManager.getGroup(groupName);
            if (group != null) {
                groups.add(group);
            }
        }
        return groups;
    }

    @DELETE
    @Path("/{id}")
    public MessageDto delete(@PathParam( "id" ) int id ) {
        // The user returned by the check is the one passed to both the delete and the link update.
        ApplicationUser user = groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        try {
            createGPermissionManager.delete(user, id);
            // Links are updated only after the delete call returns, and both calls use the same
            // permission ID.
            createdGroupManager.updateGroupLinksAfterDeletePermission(user, id);
            return messageDtoHelper.success("message.configuration.permissions.deleted");
        } catch (Exception e) {
            return messageDtoHelper.warning("message.delete.error", e.getMessage());
        }
    }
}
