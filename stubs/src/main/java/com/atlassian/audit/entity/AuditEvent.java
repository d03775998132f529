/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.audit.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AuditEvent {
    private final AuditType type;
    private final List<ChangedValue> changedValues = new ArrayList<>();
    private final List<AuditResource> affectedObjects = new ArrayList<>();
    private final List<AuditAttribute> extraAttributes = new ArrayList<>();

    private AuditEvent(AuditType type) {
        this.type = type;
    }

    public static Builder builder(AuditType type) {
        return new Builder(new AuditEvent(type));
    }

    public AuditType getType() {
        return type;
    }

    public List<ChangedValue> getChangedValues() {
        return changedValues;
    }

    public List<AuditResource> getAffectedObjects() {
        return affectedObjects;
    }

    public List<AuditAttribute> getExtraAttributes() {
        return extraAttributes;
    }

    public static class Builder {
        private final AuditEvent event;

        private Builder(AuditEvent event) {
            this.event = event;
        }

        public Builder changedValues(List<ChangedValue> changedValues) {
            event.changedValues.clear();
            event.changedValues.addAll(changedValues);
            return this;
        }

        public Builder affectedObjects(List<AuditResource> affectedObjects) {
            event.affectedObjects.clear();
            event.affectedObjects.addAll(affectedObjects);
            return this;
        }

        public Builder appendExtraAttributes(Collection<AuditAttribute> extraAttributes) {
            event.extraAttributes.addAll(extraAttributes);
            return this;
        }

        /**
         * In this stub, build returns the same event the builder keeps editing, so builder calls
         * made after build still change it, unlike the library, where build makes a separate
         * event.
         */
        public AuditEvent build() {
            return event;
        }
    }
}
