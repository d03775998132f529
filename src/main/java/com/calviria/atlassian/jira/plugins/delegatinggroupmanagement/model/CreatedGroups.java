/*
 * Active Objects entity in the CreatedGroups table linking a group name to a string of
 * CreateGPermission ids.
 */
package com.calviria.atlassian.jira.plugins.delegatinggroupmanagement.model;

import net.java.ao.Entity;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("CreatedGroups")
public interface CreatedGroups extends Entity {
    /**
     * Has no length annotation, so the default string length limit applies here.
     */
    public String getCreateGPermissionIds();
    public void setCreateGPermissionIds(String ids);

    @StringLength(StringLength.UNLIMITED)
    public String getGroupName();
    public void setGroupName(String name);
}
