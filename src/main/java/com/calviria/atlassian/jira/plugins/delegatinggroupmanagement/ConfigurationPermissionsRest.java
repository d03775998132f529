/*
 * Serves the REST endpoints under /configurationPermissions/ that manage group delegation
 * permissions. Each permission holds users, access groups and a set of groups. The same resource
 * answers lookups for admin groups, licensed groups, and create-group permissions that have
 * created groups. Each annotated endpoint first calls the admin and licence check. The main rule
 * enforced on save is that a group name may appear in the groups list of at most one stored
 * permission. addGroupPermission enforces this on both create and edit, and
 * checkExistingPermissions reports conflicts in advance without saving. Group names travel as
 * strings, are resolved through GroupManager, and are compared by name against the comma-separated
 * names stored on each permission.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.jira.application.ApplicationRoleManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.CreateGPermissionDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.GroupPermissionDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreateGPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.GroupPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service.I18nService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.util.MessageDtoHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("/configurationPermissions/")
@Produces({"application/json"})
public class ConfigurationPermissionsRest {
    private final GroupManager groupManager;
    private final GroupPermissionManager groupPermissionManager;
    private final GroupManagerPermissionChecker groupManagerPermissionChecker;
    private final CreateGPermissionManager createGPermissionManager;
    private final CreatedGroupManager createdGroupManager;
    private final UserUtils userUtils;
    private final ApplicationRoleManager applicationRoleManager;
    private final I18nService i18nService;
    private final MessageDtoHelper messageDtoHelper;


    @Inject
    public ConfigurationPermissionsRest( GroupManager groupManager,
                                         GroupPermissionManager groupPermissionManager,
                                         GroupManagerPermissionChecker groupManagerPermissionChecker,
                                         CreateGPermissionManager createGPermissionManager,
                                         CreatedGroupManager createdGroupManager,
                                         UserUtils userUtils,
                                         ApplicationRoleManager applicationRoleManager,
                                         I18nService i18nService) {
        this.groupManager = groupManager;
        this.groupPermissionManager = groupPermissionManager;
        this.groupManagerPermissionChecker = groupManagerPermissionChecker;
        this.createGPermissionManager = createGPermissionManager;
        this.createdGroupManager = createdGroupManager;
        this.userUtils = userUtils;
        this.applicationRoleManager = applicationRoleManager;
        this.i18nService = i18nService;
        this.messageDtoHelper = new MessageDtoHelper(i18nService);
    }


    @GET
    @Path("/allAdminGroups")
    @Produces({MediaType.APPLICATION_JSON})
    public Set<String> allAdminGroups() {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        // The set is returned exactly as UserUtils builds it; this endpoint only adds the
        // permission check.
        return userUtils.getAllAdminGroups();
    }


    @GET
    @Path("/allLicensedGroups")
    @Produces({MediaType.APPLICATION_JSON})
    public Set<String> allLicensedGroups() {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        Set<Group> groupsForLicensedRoles = applicationRoleManager.getGroupsForLicensedRoles();
        if (groupsForLicensedRoles != null) {
            // Only group names are returned, collected into an unordered set, and a null result
            // from the role manager becomes an empty set.
            return groupsForLicensedRoles.stream().map(group -> group.getName()).collect(Collectors.toSet());
        } else {
            return new LinkedHashSet<>();
        }
    }

    @GET
    @Path("/allCreatePermissionsWithCreatedGroups")
    @Produces({MediaType.APPLICATION_JSON})
    public List<CreateGPermissionDto> allCreatePermissionsWithCreatedGroups() {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();

        // The result is a null-checked copy of all create-group permissions, so a null from the
        // manager gives an empty response.
        List<CreateGPermission> createdGroupPermission = getCreatedGroupPermission();
        if (createdGroupPermission == null) {
            createdGroupPermission = new ArrayList<>();
        }
        List<CreateGPermissionDto> dtos = new ArrayList<>();
        for (CreateGPermission createGPermission : createdGroupPermission) {
            CreateGPermissionDto createGPermissionDto = new CreateGPermissionDto(createGPermission, userUtils);
            // Each DTO is filled with the groups that CreatedGroupManager records under that
            // permission's ID.
            createGPermissionDto.setCreatedGroups(createdGroupManager.getGroupsCreated(createGPermission.getID()));
            dtos.add(createGPermissionDto);
        }

        // Permissions whose created-group collection is null or empty are dropped, so only
        // permissions that have actually produced groups are listed.
        List<CreateGPermissionDto> collect = dtos.stream()
                .filter(createGPermissionDto -> createGPermissionDto.getCreatedGroups() != null &&
                        !createGPermissionDto.getCreatedGroups().isEmpty())
                .collect(Collectors.toList());
        return CreateGPermissionDto.sortCreateGroupPermissions(collect);
    }

    // This method has no HTTP method annotation, so it is not an endpoint, and it does not run the
    // permission check itself.
    public List<CreateGPermission> getCreatedGroupPermission() {
        return createGPermissionManager.getAll();
    }

    @GET
    @Path("/all")
    @Produces({MediaType.APPLICATION_JSON})
    public List<GroupPermissionDto> getAllGroupPermissions() {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        Collection<GroupPermission> all = groupPermissionManager.getGroupPermissions();
        // A null collection is swapped for an empty list so that the stream below always has a
        // source.
        if (all == null) {
            all = new ArrayList<>();
        }
        List<GroupPermissionDto> allDto = all.stream().map(groupPermission -> new GroupPermissionDto(groupPermission, userUtils))
                .collect(Collectors.toList());
        return GroupPermissionDto.sortGroupPermissions(allDto);
    }

    @POST
    @Path("/")
    @Produces({MediaType.APPLICATION_JSON})
    public MessageDto addGroupPermission(GroupPermissionDto groupPermissionDto) {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        List<ApplicationUser> users = userUtils.getExistingUsers(groupPermissionDto.getUsersAccess());
        // Two separate group sets are resolved, and unknown names are silently dropped from both.
        // Only the groups set is checked for conflicts below; groupsAccess is saved without that
        // check.
        Set<Group> groups = getGroupsFromString(StringParser.listToString(groupPermissionDto.getGroups()));
        Set<Group> groupsAccess = getGroupsFromString(StringParser.listToString(groupPermissionDto.getGroupsAccess()));

        try {
            // Only a null ID means create here. An ID of 0 goes to the edit branch, unlike the
            // create-group resource, which treats 0 as new.
            if (groupPermissionDto.getId() == null) {
                // ID is null, so we are creating a new permission. Check for existing permissions.
                Collection<GroupPermission> allPermissions = groupPermissionManager.getGroupPermissions();
                Set<String> groupsWithExistingPermissions = new HashSet<>();

                // Compares every group name stored on every existing permission with the names of
                // the resolved new groups. For example, a stored permission with groups "dev,qa"
                // and new groups {qa, ops} give the conflict set {qa}, and nothing is saved.
                for (GroupPermission permission : allPermissions) {
                    List<String> permissionGroups = StringParser.stringToList(permission.getGroupNames());
                    for (String group : permissionGroups) {
                        for (Group newGroup : groups) {
                            if (group.equals(newGroup.getName())) {
                                groupsWithExistingPermissions.add(group);
                            }
                        }
                    }
                }

                if (!groupsWithExistingPermissions.isEmpty()) {
                    // The conflict text is fixed English joined from a HashSet, so the group order
                    // in the message is not stable. It is passed as the extra argument next to the
                    // localized key.
                    String message = "The following groups already have delegation permissions: " + String.join(", ", groupsWithExistingPermissions);
                    return messageDtoHelper.warning("message.groups.already.have.permissions", message);
                }

                GroupPermission permission = groupPermissionManager.addGroupPermission(users, groupsAccess, groups);
                return messageDtoHelper.successWithObject("message.group.permission.created",
                        new GroupPermissionDto(permission, userUtils));

            } else {
                // ID is not null, so we are updating an existing permission. Check for existing permissions, excluding the current permission.
                Collection<GroupPermission> allPermissions = groupPermissionManager.getGroupPermissions();
                Set<String> groupsWithExistingPermissions = new HashSet<>();

                for (GroupPermission permission : allPermissions) {
                    // Skip the current permission being edited
                    if (permission.getID() == groupPermissionDto.getId()) {
                        continue;
                    }
                    
                    List<String> permissionGroups = StringParser.stringToList(permission.getGroupNames());
                    for (String group : permissionGroups) {
                        for (Group newGroup : groups) {
                            if (group.equals(newGroup.getName())) {
                                groupsWithExistingPermissions.add(group);
                            }
                        }
                    }
                }

                // Any conflict with another permission aborts the edit before editGroupPermission
                // is called, so the stored record stays unchanged.
                if (!groupsWithExistingPermissions.isEmpty()) {
                    String message = "The following groups already have delegation permissions: " + String.join(", ", groupsWithExistingPermissions);
                    return messageDtoHelper.warning("message.groups.already.have.permissions", message);
                }

                GroupPermission permission = groupPermissionManager
                        .editGroupPermission(groupPermissionDto.getId(), users, groupsAccess, groups);
                return messageDtoHelper.successWithObject("message.group.permission.updated",
                        new GroupPermissionDto(permission, userUtils));
            }
        } catch (Exception e) {
            // Exceptions from the lookups or from the save are reported as a warning carrying the
            // exception's message.
            return messageDtoHelper.warning("message.create.group.permission.error", e.getMessage());
        }
    }



    // Resolves comma-separated names through GroupManager, keeps only the groups that exist, and
    // returns an empty set when none resolve.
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
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        try {
            // Only the permission record is removed; unlike the create-group delete, no
            // created-group links are updated afterwards.
            groupPermissionManager.deleteGroupPermission(id);
            return messageDtoHelper.success("message.group.permission.deleted");
        } catch (Exception e) {
            return messageDtoHelper.warning("message.group.permission.delete.error", e.getMessage());
        }
    }

    @POST
    @Path("/checkExistingPermissions")
    @Produces({MediaType.APPLICATION_JSON})
    public MessageDto checkExistingPermissions(@QueryParam("groups") List<String> groupNames) {
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        Collection<GroupPermission> allPermissions = groupPermissionManager.getGroupPermissions();
        Set<String> groupsWithExistingPermissions = new HashSet<>();

        for (GroupPermission permission : allPermissions) {
            List<String> permissionGroups = StringParser.stringToList(permission.getGroupNames());
            for (String group : permissionGroups) {
                if (groupNames.contains(group)) {
                    groupsWithExistingPermissions.add(group);
                }
            }
        }

        if (!groupsWithExistingPermissions.isEmpty()) {
            String message = "The following groups already have delegation permissions: " + String.join(", ", groupsWithExistingPermissions);
            return messageDtoHelper.warning("message.groups.already.have.permissions", message);
        }

        // A success reply means that none of the given names appear in any stored permission's
        // groups.
        return messageDtoHelper.success("message.no.existing.permissions");
    }

}
