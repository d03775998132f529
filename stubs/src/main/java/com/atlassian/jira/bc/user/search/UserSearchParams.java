/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package com.atlassian.jira.bc.user.search;

public class UserSearchParams {
    private final int maxResults;
    private final boolean allowEmptyQuery;
    private final boolean includeActive;
    private final boolean includeInactive;
    private final boolean canMatchEmail;
    private final boolean sorted;

    private UserSearchParams(Builder builder) {
        this.maxResults = builder.maxResults;
        this.allowEmptyQuery = builder.allowEmptyQuery;
        this.includeActive = builder.includeActive;
        this.includeInactive = builder.includeInactive;
        this.canMatchEmail = builder.canMatchEmail;
        this.sorted = builder.sorted;
    }

    public int getMaxResults() {
        return maxResults;
    }

    public boolean allowEmptyQuery() {
        return allowEmptyQuery;
    }

    public boolean includeActive() {
        return includeActive;
    }

    public boolean includeInactive() {
        return includeInactive;
    }

    public boolean canMatchEmail() {
        return canMatchEmail;
    }

    public boolean isSorted() {
        return sorted;
    }

    public static class Builder {
        private final int maxResults;
        private boolean allowEmptyQuery;
        private boolean includeActive = true;
        private boolean includeInactive;
        private boolean canMatchEmail;
        private boolean sorted;

        public Builder(int maxResults) {
            this.maxResults = maxResults;
        }

        public Builder allowEmptyQuery(boolean allowEmptyQuery) {
            this.allowEmptyQuery = allowEmptyQuery;
            return this;
        }

        public Builder includeActive(boolean includeActive) {
            this.includeActive = includeActive;
            return this;
        }

        public Builder includeInactive(boolean includeInactive) {
            this.includeInactive = includeInactive;
            return this;
        }

        public Builder canMatchEmail(boolean canMatchEmail) {
            this.canMatchEmail = canMatchEmail;
            return this;
        }

        public Builder sorted(boolean sorted) {
            this.sorted = sorted;
            return this;
        }

        public UserSearchParams build() {
            return new UserSearchParams(this);
        }
    }
}
