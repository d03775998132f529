/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.crowd.exception;

public class OperationNotPermittedException extends Exception {
    public OperationNotPermittedException(String message) {
        super(message);
    }
}
