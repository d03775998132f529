/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import net.java.ao.Entity;
import net.java.ao.Query;

public interface ActiveObjects {
    <T extends Entity> T create(Class<T> type);

    <T extends Entity> T[] find(Class<T> type);

    <T extends Entity> T[] find(Class<T> type, Query query);

    /** The entity with this id, or null. */
    <T extends Entity> T get(Class<T> type, int id);

    void delete(Entity... entities);

    <T> T executeInTransaction(TransactionCallback<T> callback);
}
