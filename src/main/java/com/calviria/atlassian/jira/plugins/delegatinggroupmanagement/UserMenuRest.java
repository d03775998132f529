/*
 * JAX-RS resource that lets users with delegated, non-admin rights list members of groups, replace
 * group membership, and create, update or delete groups. Most endpoints first call
 * checkNullUserAndLicense, then use checkPermission to map the requested UserAction to an
 * ActionType and match it against the user's permissions from PermissionUtils. Each per-group
 * result goes back to the caller in a map keyed by group name. Membership changes and deletions go
 * through GroupService with a service context built for getSystemUser, and are recorded through
 * AuditLogService. The permission ids linked to created groups are kept by CreatedGroupManager,
 * and validation problems come back as warning MessageDto values built from i18n keys.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.embedded.InvalidGroupException;
import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.group.GroupRemoveChildMapper;
import com.atlassian.jira.bc.group.GroupService;
import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONException;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.auditing.AuditLogService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsMultipleReasonsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessReasonDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ActionType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.CreateGPermissionDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.GroupDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageDtoWithPermissionMap;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.MessageType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ResultOfCheckPermission;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserAction;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UsersAndGroupsParams;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ViewMemberListRequestDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ViewMemberListResponseDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model.CreatedGroups;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.service.I18nService;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.util.MessageDtoHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.validation.Valid;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/userMenu/")
@Produces({APPLICATION_JSON})
public class UserMenuRest {

    private final Logger log = LoggerFactory.getLogger(UserMenuRest.class);

    private final CreateGPermissionManager createGPermissionManager;
    private final CreatedGroupManager createdGroupManager;
    private final GroupManager groupManager;
    private final GroupService groupService;
    private final GlobalPermissionManager globalPermissionManager;
    private final GroupManagerPermissionChecker groupManagerPermissionChecker;
    private final UserManager userManager;
    private final AuditLogService auditLogService;
    private final UserUtils userUtils;
    private final PermissionUtils permissionUtils;
    private final I18nService i18nService;
    private final MessageDtoHelper messageDtoHelper;


    @Inject
    public UserMenuRest(final CreateGPermissionManager createGPermissionManager,
                        final CreatedGroupManager createdGroupManager,
                        final GroupManager groupManager,
                        final GroupService groupService,
                        final GlobalPermissionManager globalPermissionManager,
                        final GroupManagerPermissionChecker groupManagerPermissionChecker,
                        final UserManager userManager,
                        final AuditLogService auditLogService,
                        final UserUtils userUtils,
                        final PermissionUtils permissionUtils,
                        final I18nService i18nService) {
        this.createGPermissionManager = createGPermissionManager;
        this.createdGroupManager = createdGroupManager;
        this.groupManager = groupManager;
        this.groupService = groupService;
        this.globalPermissionManager = globalPermissionManager;
        this.groupManagerPermissionChecker = groupManagerPermissionChecker;
        this.userManager = userManager;
        this.auditLogService = auditLogService;
        this.userUtils = userUtils;
        this.permissionUtils = permissionUtils;
        this.i18nService = i18nService;
        // The helper is built here from the injected I18nService rather than injected itself, so
        // every warning and success message in this class resolves its keys through that same
        // service.
        this.messageDtoHelper = new MessageDtoHelper(i18nService);
    }

    // Returns the union, the intersection and the per-group lists of members for the requested
    // groups the caller may read, together with the per-group permission results.
    @POST
    @Path("/getMemberList")
    @Produces(APPLICATION_JSON)
    public ViewMemberListResponseDto getMemberList(ViewMemberListRequestDto viewMemberListRequestDto) {
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        // A request without a group list yields an empty response, with no permission map and no
        // audit entry.
        if (viewMemberListRequestDto.getGroups() == null) {
            return new ViewMemberListResponseDto(new ArrayList<>());
        }
        // Linked collections keep the request's group order. The map stores a result for every
        // requested group, including denied ones, so the client can see why a group is missing.
        Set<String> groupsWithPermission = new LinkedHashSet<>();
        Map<String, ResultOfCheckPermission> checkPermissionMap = new LinkedHashMap<>();
        for (String groupName : viewMemberListRequestDto.getGroups()) {
            ResultOfCheckPermission checkPermission = null;
            try {
                checkPermission = checkPermission(user, UserAction.read, new GroupDto(groupName));
            } catch (JSONException e) {
                log.error("getMemberList exception: {}", e.getMessage(), e);
                // A JSONException while reading permissions aborts the whole request rather than
                // skipping only the affected group.
                throw new SecurityException("Please contact to administrators");
            }
            checkPermissionMap.put(groupName, checkPermission);
            // Only groups that passed the read check have their members fetched. A null result,
            // meaning bad input or a user without any permissions, counts as denied.
            if (checkPermission != null && checkPermission.isHasPermission()) {
                groupsWithPermission.add(groupName);
            }
        }
        // If every group was denied, the early return skips both the member lookup and the audit
        // record.
        if (groupsWithPermission.isEmpty()) {
            return new ViewMemberListResponseDto(new ArrayList<>());
        }
        ViewMemberListResponseDto memberList = getMemberList(groupsWithPermission);
        memberList.setCheckPermissionMap(checkPermissionMap);
        // The audit receives the full map, so denied read attempts are logged alongside granted
        // ones.
        auditLogService.recordLogReadGroup(checkPermissionMap);
        return memberList;
    }

    // Builds three views in one pass over the groups. Example: A={u1,u2} and B={u2,u3} give
    // allUsers {u1,u2,u3}, commonUsers {u2} and one sorted list per group. Set membership relies
    // on UserDto equality.
    private ViewMemberListResponseDto getMemberList(Set<String> groupsWithPermission) {
        if (groupsWithPermission == null || groupsWithPermission.isEmpty()) {
            return new ViewMemberListResponseDto(new ArrayList<>());
        }
        Set<UserDto> allUsers = new LinkedHashSet<>();
        Set<UserDto> commonUsers = new LinkedHashSet<>();
        Map<GroupDto, List<UserDto>> usersByGroup = new HashMap<>();

        boolean firstGroup = true;
        for (String groupName : Utils.sortStrings(groupsWithPermission)) {
            List<UserDto> collect = groupManager.getUsersInGroup(groupName).stream().map(UserDto::new).collect(Collectors.toList());
            usersByGroup.put(new GroupDto(groupName), UserDto.sortUsers(collect));
            allUsers.addAll(collect);
            // The first group seeds the intersection. Calling retainAll on the initially empty set
            // would leave commonUsers empty forever.
            if (firstGroup) {
                commonUsers.addAll(collect);
                firstGroup = false;
            } else {
                commonUsers.retainAll(collect);
            }
        }
        return new ViewMemberListResponseDto(UserDto.sortUsers(allUsers), UserDto.sortUsers(commonUsers), usersByGroup);
    }


    // Each map value is the complete desired member list of its group, not a delta. Every group is
    // validated before any change, so a single invalid group rejects the request and leaves all
    // groups untouched.
    @POST
    @Path("/updateUsersInGroups")
    @Produces(APPLICATION_JSON)
    public MessageDto updateUsersInGroups(UsersAndGroupsParams usersToGroupsParams) {
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        if (usersToGroupsParams == null) {
            return messageDtoHelper.warning("message.data.empty");
        }
        if (usersToGroupsParams.getUsersByGroup() == null) {
            return messageDtoHelper.warning("message.groups.users.empty");
        }
        Map<String, ResultOfCheckPermission> checkPermissionMap = new LinkedHashMap<>();
        // Admin groups are fetched once and reused for every group in the request.
        Set<String> allAdminGroups = userUtils.getAllAdminGroups();
        for (String groupName : usersToGroupsParams.getUsersByGroup().keySet()) {
            List<UserDto> userDtos = usersToGroupsParams.getUsersByGroup().get(groupName);
            // A null list rejects the request. An empty list passes, and updateGroups would then
            // remove every current member of that group.
            if (userDtos == null) {
                return messageDtoHelper.warning("message.users.null", groupName, new Object[0]);
            }
            for (UserDto userDto : userDtos) {
                // Every listed user must resolve through userUtils.findUser, otherwise the whole
                // request is refused.
                if (null == userUtils.findUser(userDto)) {
                    return messageDtoHelper.warning("message.user.not.valid", userDto);
                }
            }
            // Admin groups and nonexistent groups get the same warning as a missing permission, so
            // the response does not reveal which case applied.
            if (allAdminGroups.contains(groupName)) {
                return messageDtoHelper.warning("message.no.permission.edit.groups",
                        "message.no.permission.edit.groups.description", groupName);
            }
            boolean groupExists = groupManager.groupExists(groupName);
            if (!groupExists) {
                return messageDtoHelper.warning("message.no.permission.edit.groups",
                        "message.no.permission.edit.groups.description", groupName);
            }
            ResultOfCheckPermission checkPermission = null;
            try {
                checkPermission = checkPermission(user, UserAction.edit, new GroupDto(groupName));
            } catch (JSONException e) {
                log.error("updateUsersInGroups exception: {}", e.getMessage(), e);
                throw new SecurityException("Please contact to administrators");
            }
            checkPermissionMap.put(groupName, checkPermission);
            // Besides the flag, a non-empty set of matching permissions is required; that set is
            // later passed to the audit log.
            if (checkPermission == null || !checkPermission.isHasPermission() || checkPermission.getPermissions().isEmpty()) {
                return messageDtoHelper.warning("message.no.permission.edit.groups",
                        "message.no.permission.edit.groups.description", groupName);
            }
        }
        // Reached only when all groups passed. The map now holds an entry for every group that
        // will be changed.
        updateGroups(usersToGroupsParams, checkPermissionMap);
        return new MessageDtoWithPermissionMap(messageDtoHelper.success("message.groups.updated"), checkPermissionMap);
    }

    // Replaces each group's membership by computing removals and additions against the current
    // members, so users already present are never re-added.
    private void updateGroups(UsersAndGroupsParams usersToGroupsParams, Map<String, ResultOfCheckPermission> checkPermissionMap) {
        // GroupService calls run under the first active system administrator, not the requesting
        // user, whose right was checked earlier by checkPermission.
        ApplicationUser systemUser = getSystemUser();
        JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(systemUser);
        for (Map.Entry<String, List<UserDto>> entry : usersToGroupsParams.getUsersByGroup().entrySet()) {
            String groupName = entry.getKey();
            Set<UserDto> currentUsersInGroup =
                    groupManager.getUsersInGroup(groupName).stream().map(UserDto::new).collect(Collectors.toSet());

            // Each entry is resolved by key first and by name only when the key is blank.
            // Unresolvable entries are dropped silently. Rebuilding from ApplicationUser makes
            // these DTOs comparable with currentUsersInGroup.
            Set<UserDto> setUsers = new LinkedHashSet<>();
            for (UserDto userDto : entry.getValue()) {
                if (userDto.getKey() != null && !userDto.getKey().trim().isEmpty()) {
                    ApplicationUser userByKey = userManager.getUserByKey(userDto.getKey());
                    if (userByKey != null) {
                        setUsers.add(new UserDto(userByKey));
                    }
                } else if (userDto.getName() != null && !userDto.getName().trim().isEmpty()) {
                    ApplicationUser userByName = userManager.getUserByName(userDto.getName());
                    if (userByName != null) {
                        setUsers.add(new UserDto(userByName));
                    }
                }
            }
            // Removals are current minus desired. Example: current {a,b} and desired {b,c} give
            // removals [a] and, below, additions [c].
            List<UserDto> userForRemove =
                    currentUsersInGroup.stream().filter(userDto -> !setUsers.contains(userDto)).collect(Collectors.toList());

            List<String> userNamesForRemove = userForRemove.stream().map(UserDto::getName).collect(Collectors.toList());

            if (!userNamesForRemove.isEmpty()) {
                // The mapper is seeded with this single group, and each user is registered against
                // it, so the removal touches no other group.
                GroupRemoveChildMapper groupRemoveChildMapper = new GroupRemoveChildMapper(new ArrayList<String>() {
                    {
                        add(groupName);
                    }
                });
                for (String userName : userNamesForRemove) {
                    groupRemoveChildMapper.register(userName, groupName);
                }
                groupService.removeUsersFromGroups(jiraServiceContext, groupRemoveChildMapper);
            }
            List<UserDto> usersForAdd =
                    setUsers.stream().filter(userDto -> !currentUsersInGroup.contains(userDto)).collect(Collectors.toList());
            List<String> userNamesForAdd = usersForAdd.stream().map(UserDto::getName).collect(Collectors.toList());
            if (!userNamesForAdd.isEmpty()) {
                // The double-brace list again holds only the current group name, so additions are
                // limited to that group.
                groupService.addUsersToGroups(jiraServiceContext, new ArrayList<String>() {
                    {
                        add(groupName);
                    }
                }, userNamesForAdd);
            }
            // The audit entry is written only when membership actually changed, using the
            // permission result stored for this group during validation.
            if (!userForRemove.isEmpty() || !usersForAdd.isEmpty()) {
                auditLogService.recordLogEditGroup(groupName, checkPermissionMap.get(groupName), userForRemove, usersForAdd);

            }
        }
    }

    @GET
    @Path("/mypermissions")
    @Produces(APPLICATION_JSON)
    public Set<AccessActionsMultipleReasonsDto> getMyPermissionsRest() {
        // Returns the caller's own permission set, converting a JSONException into a
        // SecurityException.
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        Set<AccessActionsMultipleReasonsDto> userPermissions = null;
        try {
            userPermissions = permissionUtils.getUserPermissions(user);
        } catch (JSONException e) {
            log.error("getMyPermissionsRest exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }
        return userPermissions;
    }

    @GET
    @Path("/mypermissionsForCreateCommonGroups")
    @Produces(APPLICATION_JSON)
    public Collection<CreateGPermissionDto> getMyPermissionsForCreateCommonGroups() {
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        // Lists the caller's permissions that allow creating groups, as held by
        // CreateGPermissionManager.
        return createGPermissionManager.getGroupPermissionsForCreateGroups(user);
    }

    @GET
    @Path("/permissions/{userName}")
    @Produces(APPLICATION_JSON)
    public Set<AccessActionsMultipleReasonsDto> getUserPermissionsRest(@PathParam("userName") String userName) {
        // Lets a Jira administrator inspect another user's permissions. A non-admin caller gets a
        // SecurityException.
        groupManagerPermissionChecker.checkJiraAdminUserAndLicense();
        if (!groupManagerPermissionChecker.isJiraAdmin()) {
            throw new SecurityException();
        }
        Set<AccessActionsMultipleReasonsDto> userPermissions = null;
        // A blank name and an unknown user both end in a SecurityException rather than an empty
        // set; only the unknown-user case names the user.
        if (userName == null || userName.trim().isEmpty()) {
            throw new SecurityException();
        }

        ApplicationUser userByName = userManager.getUserByName(userName);
        if (userByName == null) {
            throw new SecurityException("User by name not found: " + userName);
        }

        try {
            userPermissions = permissionUtils.getUserPermissions(userByName);
        } catch (JSONException e) {
            log.error("getUserPermissionsRest exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }

        return userPermissions;
    }

    // Changes the permission ids linked to an existing group. Access is checked as
    // UserAction.create, so it needs the create-groups permission, not the edit one.
    @POST
    @Path("/updateGroup")
    @Produces(APPLICATION_JSON)
    public MessageDto updateGroup(GroupDto groupDto) {
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        ResultOfCheckPermission checkPermission = null;
        try {
            checkPermission = checkPermission(user, UserAction.create, groupDto);
        } catch (JSONException e) {
            log.error("updateGroup exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }
        // Missing permission throws instead of returning a warning, so the client receives no
        // permission map in that case.
        if (checkPermission == null || !checkPermission.isHasPermission() || checkPermission.getPermissions() == null
                || checkPermission.getPermissions().isEmpty()) {
            throw new SecurityException("You haven't permissions to create group");
        }
        // An effectively final copy is needed because the anonymous HashMap initializer captures
        // it.
        ResultOfCheckPermission finalCheckPermission = checkPermission;
        HashMap<String, ResultOfCheckPermission> checkPermissionMap = new HashMap<String, ResultOfCheckPermission>() {
            {
                put(groupDto.getName(), finalCheckPermission);
            }
        };
        // A non-null message means validation failed. It is returned with the permission map, and
        // nothing is changed.
        MessageDto validate = validateUpdate(groupDto, checkPermission);
        if (validate != null) {
            return new MessageDtoWithPermissionMap(validate, checkPermissionMap);
        }
        MessageDto result = null;
        try {
            // Checked exceptions from the group layer are logged and turned into a
            // SecurityException with a generic message.
            result = updateCommonGroup(groupDto, user, checkPermission);
        } catch (OperationNotPermittedException | InvalidGroupException e) {
            log.error("updateCommonGroup exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }
        return new MessageDtoWithPermissionMap(result, checkPermissionMap);
    }

    @POST
    @Path("/group")
    @Produces(APPLICATION_JSON)
    public MessageDto createGroup(GroupDto groupDto) {
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        ResultOfCheckPermission checkPermission = null;
        try {
            checkPermission = checkPermission(user, UserAction.create, groupDto);
        } catch (JSONException e) {
            log.error("createGroup exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }
        if (checkPermission == null || !checkPermission.isHasPermission() || checkPermission.getPermissions().isEmpty()) {
            throw new SecurityException("You haven't permissions to create group");
        }
        ResultOfCheckPermission finalCheckPermission = checkPermission;
        HashMap<String, ResultOfCheckPermission> checkPermissionMap = new HashMap<String, ResultOfCheckPermission>() {
            {
                put(groupDto.getName(), finalCheckPermission);
            }
        };
        // validateCreate requires a free group name and permission ids that the matched create
        // permission grants.
        MessageDto validate = validateCreate(groupDto, checkPermission);
        if (validate != null) {
            return new MessageDtoWithPermissionMap(validate, checkPermissionMap);
        }
        MessageDto result = null;
        try {
            result = createCommonGroup(groupDto, user, checkPermission);
        } catch (OperationNotPermittedException | InvalidGroupException e) {
            log.error("createCommonGroup exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }
        return new MessageDtoWithPermissionMap(result, checkPermissionMap);
    }

    // Deletes a group and its stored record. A null check result, from bad input or a user without
    // permissions, throws, whereas a plain denial returns a warning.
    @DELETE
    @Path("/group")
    @Produces(APPLICATION_JSON)
    public MessageDto deleteGroup(GroupDto groupDto) {
        ApplicationUser user = groupManagerPermissionChecker.checkNullUserAndLicense();
        ResultOfCheckPermission checkPermission = null;
        try {
            checkPermission = checkPermission(user, UserAction.delete, groupDto);
        } catch (JSONException e) {
            log.error("deleteGroup exception: {}", e.getMessage(), e);
            throw new SecurityException("Please contact to administrators");
        }
        if (checkPermission == null) {
            throw new SecurityException("You haven't permission for this action");
        }
        if (!checkPermission.isHasPermission()) {
            return messageDtoHelper.warning("message.no.permission.action");
        }
        // Admin groups are refused even when a delete permission lists them, and this check runs
        // only after the permission check.
        if (userUtils.getAllAdminGroups().contains(groupDto.getName())) {
            throw new SecurityException("You haven't permission for this action");
        }
        ResultOfCheckPermission finalCheckPermission = checkPermission;
        HashMap<String, ResultOfCheckPermission> checkPermissionMap = new HashMap<String, ResultOfCheckPermission>() {
            {
                put(groupDto.getName(), finalCheckPermission);
            }
        };
        MessageDto validate = validateDelete(groupDto);
        if (validate != null) {
            return new MessageDtoWithPermissionMap(validate, checkPermissionMap);
        }
        // Deletion runs only after validateDelete confirmed the name is non-blank and the group
        // exists.
        MessageDto result = deleteGroupAndLinkedData(groupDto.getName(), user, checkPermission);
        return new MessageDtoWithPermissionMap(result, checkPermissionMap);
    }

    // Returns null for missing input or a user with no permissions at all, and otherwise a result
    // whose flag says whether access is granted. On success the set holds only the first matching
    // permission, because the loop stops there.
    private ResultOfCheckPermission checkPermission(ApplicationUser user, UserAction userAction, GroupDto groupDto) throws JSONException {
        if (user == null || userAction == null || groupDto == null || groupDto.getName() == null) {
            return null;
        }
        Set<AccessActionsMultipleReasonsDto> userPermissions = permissionUtils.getUserPermissions(user);
        if (userPermissions.isEmpty()) {
            return null;
        }
        Set<AccessActionsMultipleReasonsDto> userHasAccessByReasons = new LinkedHashSet<>();
        ActionType actionTypeForCheck = null;
        switch (userAction) {
            // UserAction values without a case leave actionTypeForCheck null, which falls through
            // to a denied result.
            case create:
                actionTypeForCheck = ActionType.createCommonGroups;
                break;
            case delete:
                actionTypeForCheck = ActionType.deleteCommonGroups;
                break;
            case read:
                actionTypeForCheck = ActionType.readCommonGroups;
                break;
            case edit:
                actionTypeForCheck = ActionType.editCommonGroups;
                break;
        }
        if (actionTypeForCheck != null) {
            boolean hasPermission = false;
            // Example: a readCommonGroups permission listing [dev, qa] grants read on "qa", but
            // edit on "qa" is denied unless an editCommonGroups entry also lists "qa".
            for (AccessActionsMultipleReasonsDto permission : userPermissions) {
                // Create permissions are not bound to specific groups; delete permissions list theirs
                if (actionTypeForCheck.equals(ActionType.createCommonGroups) ||
                        (permission.getGroups() != null && permission.getGroups().contains(groupDto.getName()))) {
                    if (Objects.equals(permission.getActionType(), actionTypeForCheck)) {
                        hasPermission = true;
                        userHasAccessByReasons.add(permission);
                        break;
                    }
                }
            }
            // Because only one permission is returned, later checks of permission ids only see the
            // access reasons of that single matched entry.
            if (hasPermission) {
                return new ResultOfCheckPermission(true, userHasAccessByReasons);
            }
        }
        return new ResultOfCheckPermission(false);
    }

    // Repeats the permission check before calling CreatedGroupManager. The group must still exist
    // when this runs, or a warning is returned and nothing is stored.
    private MessageDto updateCommonGroup(@Valid GroupDto groupDto, ApplicationUser user, ResultOfCheckPermission checkPermission) throws OperationNotPermittedException, InvalidGroupException {
        if (checkPermission == null || !checkPermission.isHasPermission() || checkPermission.getPermissions().isEmpty()) {
            return messageDtoHelper.warning("message.no.permission.update.groups");
        }
        Group group = groupManager.getGroup(groupDto.getName());
        if (group != null) {
            createdGroupManager.updateLinkedPermissions(user, groupDto, checkPermission);
            return messageDtoHelper.success("message.group.updated", "message.group.updated.description", groupDto.getName());
        } else {
            return messageDtoHelper.warning("message.problem.update.group", "message.problem.update.group.description", new Object[0]);
        }
    }

    // The Jira group is created first, and the record of linked permissions is stored only if
    // createGroup returned a group. Checked exceptions propagate to createGroup.
    private MessageDto createCommonGroup(@Valid GroupDto groupDto, ApplicationUser user, ResultOfCheckPermission checkPermission) throws OperationNotPermittedException, InvalidGroupException {
        if (checkPermission == null || !checkPermission.isHasPermission() || checkPermission.getPermissions().isEmpty()) {
            return messageDtoHelper.warning("message.no.permission.create.groups");
        }
        Group group = groupManager.createGroup(groupDto.getName());
        if (group != null) {
            createdGroupManager.create(user, groupDto, checkPermission);
            return messageDtoHelper.success("message.group.created", "message.group.created.description", groupDto.getName());
        } else {
            return messageDtoHelper.warning("message.problem.creating.group", "message.problem.creating.group.description", new Object[0]);
        }
    }


    // Checks run in order, and the first failure's warning is returned. A null return means the
    // request is valid.
    private MessageDto validateCreate(GroupDto groupDto, ResultOfCheckPermission checkPermission) {
        if (groupDto == null) {
            return messageDtoHelper.warning("message.group.info.empty");
        }

        if (checkPermission == null) {
            return messageDtoHelper.warning("message.permissions.null");
        }
        String groupName = groupDto.getName();
        if (groupName == null || groupName.trim().isEmpty()) {
            return messageDtoHelper.warning("message.group.name.empty");
        }
        boolean groupExists = groupManager.groupExists(groupName);
        if (groupExists) {
            return messageDtoHelper.warning("message.group.exists");
        }
        if (groupDto.getPermissionIds() == null || groupDto.getPermissionIds().isEmpty()) {
            return messageDtoHelper.warning("message.set.linked.permissions");
        }
        // Each requested id must equal the permissionCreatedId of some access reason. Example: ids
        // [5,7] against reasons with ids {5} returns the warning for 7.
        for (Long permissionId : groupDto.getPermissionIds()) {
            boolean validPermission = false;
            Set<AccessActionsMultipleReasonsDto> permissions = checkPermission.getPermissions();
            for (AccessActionsMultipleReasonsDto permission : permissions) {
                Set<AccessReasonDto> accessReasons = permission.getAccessReasons();
                for (AccessReasonDto accessReasonDto : accessReasons) {
                    if (Objects.equals(permissionId, accessReasonDto.getPermissionCreatedId())) {
                        validPermission = true;
                    }
                }
            }
            if (!validPermission) {
                return messageDtoHelper.warning("message.not.valid.permission.id", permissionId);
            }
        }
        return null;
    }

    // Unlike validateCreate, the group must already exist, and a missing group is reported as a
    // generic no-permission warning.
    private MessageDto validateUpdate(GroupDto groupDto, ResultOfCheckPermission checkPermission) {
        if (groupDto == null) {
            return messageDtoHelper.warning("message.group.info.empty");
        }

        String groupName = groupDto.getName();
        if (groupName == null || groupName.trim().isEmpty()) {
            return messageDtoHelper.warning("message.group.name.empty");
        }
        boolean groupExists = groupManager.groupExists(groupName);
        if (!groupExists) {
            return messageDtoHelper.warning("message.no.permission.action");
        }
        if (groupDto.getPermissionIds() == null || groupDto.getPermissionIds().isEmpty()) {
            return messageDtoHelper.warning("message.set.linked.permissions");
        }

        // Collects every permission id the caller's matched permission grants, so both the
        // requested and the stored ids can be checked against one set.
        Set<Long> userPermissionIdsForCreate = new LinkedHashSet<>();
        Set<AccessActionsMultipleReasonsDto> permissions = checkPermission.getPermissions();
        for (AccessActionsMultipleReasonsDto permission : permissions) {
            Set<AccessReasonDto> accessReasons = permission.getAccessReasons();
            for (AccessReasonDto accessReasonDto : accessReasons) {
                userPermissionIdsForCreate.add(accessReasonDto.getPermissionCreatedId());
            }
        }

        for (Long permissionId : groupDto.getPermissionIds()) {
            if (!userPermissionIdsForCreate.contains(permissionId)) {
                return messageDtoHelper.warning("message.not.valid.permission.id", permissionId);
            }
        }
        // The stored record of the created group is required. Its ids are kept as a string and
        // parsed by StringParser.
        CreatedGroups createdGroups = createdGroupManager.getCreatedGroups(groupDto);
        if (createdGroups == null) {
            return messageDtoHelper.warning("message.group.settings.null");
        }
        // The user must also hold every permission the group is currently linked to
        List<Long> oldGroupPermissions = StringParser.stringToListLong(createdGroups.getCreateGPermissionIds());
        // Example: a group linked to [3,4] and a user holding only {3} gives a warning, even if
        // the request itself lists only 3.
        for (Long oldGroupPermissionId : oldGroupPermissions) {
            if (!userPermissionIdsForCreate.contains(oldGroupPermissionId)) {
                return messageDtoHelper.warning("message.no.permission.looks.like");
            }
        }
        return null;
    }

    // Only checks that the name is non-blank and the group exists. The permission and admin-group
    // checks are done by the caller.
    private MessageDto validateDelete(GroupDto groupDto) {
        if (groupDto == null) {
            return messageDtoHelper.warning("message.group.info.empty");
        }

        String groupName = groupDto.getName();
        if (groupName == null || groupName.trim().isEmpty()) {
            return messageDtoHelper.warning("message.group.name.empty");
        }
        boolean groupExists = groupManager.groupExists(groupName);
        if (!groupExists) {
            return messageDtoHelper.warning("message.no.permission.action");
        }
        return null;
    }

    // The stored record is removed only after the Jira group was deleted. On a warning it is kept
    // and the warning is returned. The response always reflects the group deletion, not the record
    // cleanup.
    private MessageDto deleteGroupAndLinkedData(@Valid String groupName, @Valid ApplicationUser user, ResultOfCheckPermission checkPermission) {
        MessageDto response = deleteGroup(groupName, checkPermission);
        if (!Objects.equals(response.getType(), MessageType.success)) {
            return response;
        }
        deleteInformationAboutCreatedGroup(groupName, checkPermission);
        return response;
    }

    private MessageDto deleteInformationAboutCreatedGroup(String groupName, ResultOfCheckPermission checkPermission) {
        // The success message built here is discarded by deleteGroupAndLinkedData, whose caller
        // receives the group deletion response instead.
        createdGroupManager.delete(groupName, checkPermission);
        return messageDtoHelper.success("message.group.info.deleted");
    }

    private MessageDto deleteGroup(String groupName, ResultOfCheckPermission checkPermission) {
        JiraServiceContext jiraServiceContext = new JiraServiceContextImpl(getSystemUser());
        // A failed validation and a failed delete return the same warning key, so the client
        // cannot tell which step refused.
        boolean validDelete = groupService.validateDelete(jiraServiceContext, groupName, null);
        if (!validDelete) {
            return messageDtoHelper.warning("message.only.admin.delete");
        }

        boolean delete = groupService.delete(jiraServiceContext, groupName, null);
        if (!delete) {
            return messageDtoHelper.warning("message.only.admin.delete");
        }
        // The audit entry is written only after a successful delete.
        auditLogService.recordLogDeleteCommonGroup(groupName, checkPermission);
        return messageDtoHelper.success("message.group.deleted");
    }

    // Returns the first active member of a system-admin group, or null if there is none
    public ApplicationUser getSystemUser() {
        // The result depends on the iteration order of the groups and members that the managers
        // return. A null here flows into the service contexts used by updateGroups and
        // deleteGroup.
        Collection<Group> groupsWithPermission = globalPermissionManager.getGroupsWithPermission(GlobalPermissionKey.SYSTEM_ADMIN);
        for (Group group : groupsWithPermission) {
            Collection<ApplicationUser> usersInGroup = groupManager.getUsersInGroup(group);
            for (ApplicationUser user : usersInGroup) {
                if (user.isActive()) {
                    return user;
                }
            }
        }
        return null;
    }
}
