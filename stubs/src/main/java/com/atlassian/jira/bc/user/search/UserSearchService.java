/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;

import java.util.List;

public interface UserSearchService {
    List<ApplicationUser> findUsers(String query, UserSearchParams params);
}
