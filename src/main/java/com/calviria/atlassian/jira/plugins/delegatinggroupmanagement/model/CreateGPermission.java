/*
 * Active Objects entity stored in the CreateGPermission table, holding a name with two text lists
 * of user keys and group names.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CreateGPermission")
public interface CreateGPermission extends Entity {
	
    String getName();
    void setName(String name);
    
    /**
     * Unlimited length lifts the column size limit that still applies to the name field.
     */
    @StringLength(StringLength.UNLIMITED)
    String getUsersKeys();
    void setUsersKeys(String usersKeys);
    
    @StringLength(StringLength.UNLIMITED)
    String getGroupsNamesAccess();
    void setGroupsNamesAccess(String groupsNamesAccess);
}
