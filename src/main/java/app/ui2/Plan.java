/*
 * Three plan tiers, each holding a display label in title case.
 */
package app.ui2;

public enum Plan {
    FREE("Free"),
    PRO("Pro"),
    UNLIMITED("Unlimited");

    public final String label;

    Plan(String str) {
        this.label = str;
    }
}
