/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.audit.entity;

public class AuditAttribute {
    private final String nameI18nKey;
    private final String value;

    private AuditAttribute(String nameI18nKey, String value) {
        this.nameI18nKey = nameI18nKey;
        this.value = value;
    }

    public String getNameI18nKey() {
        return nameI18nKey;
    }

    public String getValue() {
        return value;
    }

    public static class Builder {
        private final String nameI18nKey;
        private final String value;

        public Builder(String nameI18nKey, String value) {
            this.nameI18nKey = nameI18nKey;
            this.value = value;
        }

        public AuditAttribute build() {
            return new AuditAttribute(nameI18nKey, value);
        }
    }
}
