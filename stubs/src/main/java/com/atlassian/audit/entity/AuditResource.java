/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.audit.entity;

public class AuditResource {
    private final String name;
    private final String type;
    private String id;

    private AuditResource(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public static Builder builder(String name, String type) {
        return new Builder(new AuditResource(name, type));
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public static class Builder {
        private final AuditResource resource;

        private Builder(AuditResource resource) {
            this.resource = resource;
        }

        public Builder id(String id) {
            resource.id = id;
            return this;
        }

        public AuditResource build() {
            return resource;
        }
    }
}
