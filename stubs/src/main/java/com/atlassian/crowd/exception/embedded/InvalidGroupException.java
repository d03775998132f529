/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.crowd.exception.embedded;

public class InvalidGroupException extends Exception {
    public InvalidGroupException(String message) {
        super(message);
    }
}
