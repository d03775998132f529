/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package net.java.ao;

public class Query {
    private String whereClause;
    private Object[] whereParams = new Object[0];

    public static Query select() {
        return new Query();
    }

    public Query where(String clause, Object... params) {
        this.whereClause = clause;
        this.whereParams = params;
        return this;
    }

    public String getWhereClause() {
        return whereClause;
    }

    public Object[] getWhereParams() {
        return whereParams;
    }
}
