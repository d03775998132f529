/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.audit.entity;

public class ChangedValue {
    private final String i18nKey;
    private final String from;
    private final String to;

    private ChangedValue(String i18nKey, String from, String to) {
        this.i18nKey = i18nKey;
        this.from = from;
        this.to = to;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public static class Builder {
        private final String i18nKey;
        private String from;
        private String to;

        public Builder(String i18nKey) {
            this.i18nKey = i18nKey;
        }

        public Builder from(String from) {
            this.from = from;
            return this;
        }

        public Builder to(String to) {
            this.to = to;
            return this;
        }

        public ChangedValue build() {
            return new ChangedValue(i18nKey, from, to);
        }
    }
}
