/* Stand-in for the host's JiraAuthenticationContext: the user of the current request, set by the start. */
package host;

import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.ApplicationUser;

public class RequestAuthenticationContext implements JiraAuthenticationContext {
    private final ThreadLocal<ApplicationUser> user = new ThreadLocal<>();

    @Override
    public ApplicationUser getLoggedInUser() {
        return user.get();
    }

    /** Null makes the request anonymous. */
    public void setLoggedInUser(ApplicationUser loggedInUser) {
        user.set(loggedInUser);
    }
}
