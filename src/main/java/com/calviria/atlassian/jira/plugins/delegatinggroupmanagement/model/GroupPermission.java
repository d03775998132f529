/*
 * Active Objects entity in the GroupPermission table with three unlimited-length text columns for
 * user keys, accessible group names and group names.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("GroupPermission")
public interface GroupPermission extends Entity {

    @StringLength(StringLength.UNLIMITED)
    String getUsersKeys();
    void setUsersKeys(String usersKeys);
    
    @StringLength(StringLength.UNLIMITED)
    String getGroupsNamesAccess();
    void setGroupsNamesAccess(String groupsNamesAccess);
    
    @StringLength(StringLength.UNLIMITED)
    String getGroupNames();
    void setGroupNames(String groupNames);
}
