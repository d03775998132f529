/*
 * REST endpoint that searches active users by a name fragment for the group-management screens. A
 * caller must pass the user and license check. A non-admin must also hold a create-common-groups
 * or edit-common-groups permission, taken from `PermissionUtils`. Only then does it query
 * `UserSearchService` and return sorted DTOs.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement;

import com.atlassian.jira.bc.user.search.UserSearchParams;
import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.AccessActionsMultipleReasonsDto;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.ActionType;
import com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.dto.UserDto;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/settings/")
@Produces({MediaType.APPLICATION_JSON})
public class UsersRest {
    private final Logger log = LoggerFactory.getLogger(UsersRest.class);
    private final UserSearchService userSearchService;
    private final GroupManagerPermissionChecker groupManagerPermissionChecker;
    private final PermissionUtils permissionUtils;

    @Inject
    public UsersRest(UserSearchService userSearchService, GroupManagerPermissionChecker groupManagerPermissionChecker, PermissionUtils permissionUtils) {
        this.userSearchService = userSearchService;
        this.groupManagerPermissionChecker = groupManagerPermissionChecker;
        this.permissionUtils = permissionUtils;
    }

    @GET
    @Path(value = "/allUsers/{name}")
    public List<UserDto> getAllUsersForSearch(@PathParam("name") String name) {
        // This call runs before anything else, so the null-user and license checks apply to admins
        // too; its result is the user whose permissions are read below.
        ApplicationUser loggedInUser = groupManagerPermissionChecker.checkNullUserAndLicense();
        // Non-admins need permission to create or edit common groups
        if (!groupManagerPermissionChecker.isJiraAdmin()) {
            Set<AccessActionsMultipleReasonsDto> userPermissions = new LinkedHashSet<>();
            try {
                // A JSON failure while reading permissions is logged and turned into a
                // SecurityException, so the request is refused rather than treated as having no
                // permissions.
                userPermissions = permissionUtils.getUserPermissions(loggedInUser);
            } catch (JSONException e) {
                log.error("getUserPermissionsRest exception: {}", e.getMessage(), e);
                throw new SecurityException("Please contact to administrators");
            }

            // Either common-group action is enough; permissions for any other action type do not
            // grant access to the search.
            Optional<AccessActionsMultipleReasonsDto> any = userPermissions.stream()
                    .filter(accessActionsMultipleReasonsDto -> Objects.equals(ActionType.createCommonGroups, accessActionsMultipleReasonsDto.getActionType())
                            || Objects.equals(ActionType.editCommonGroups, accessActionsMultipleReasonsDto.getActionType()))
                    .findAny();

            if (!any.isPresent()) {
                throw new SecurityException();
            }
        }

        Set<UserDto> userDtos = new LinkedHashSet<>();
        // Null or one-character queries skip the search and return an empty list; for example "a"
        // returns nothing, while "ab" searches.
        if (name == null || name.length() < 2) {
            return UserDto.sortUsers(userDtos);
        }
        // At most 20 users, active only, matched on name or email; empty queries are not allowed.
        List<ApplicationUser> users = userSearchService.findUsers(name, new UserSearchParams.Builder(20)
                .allowEmptyQuery(false)
                .includeActive(true)
                .includeInactive(false)
                .canMatchEmail(true)
                .sorted(true)
                .build());

        for (ApplicationUser applicationUser : users) {
            // Inactive users are skipped again here even though the search already excludes them.
            if (!applicationUser.isActive()) {
                continue;
            }
            userDtos.add(new UserDto(applicationUser));
        }
        // Results are gathered in a LinkedHashSet and then re-sorted by `UserDto.sortUsers`, so
        // the order the search returns is not kept.
        return UserDto.sortUsers(userDtos);
    }
}
