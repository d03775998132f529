/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
