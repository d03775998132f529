/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.audit.api;

import com.atlassian.audit.entity.AuditEvent;

public interface AuditService {
    void audit(AuditEvent event);
}
