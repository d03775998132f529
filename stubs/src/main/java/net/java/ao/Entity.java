/* Stand-in for the host's API (Jira is not served here): only the members this plugin calls. */
package net.java.ao;

public interface Entity {
    int getID();

    /** Writes the values set since the last save. */
    void save();
}
