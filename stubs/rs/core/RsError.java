/*
 * Stand-in for the engine library's error value: a short title (often just "error") and optional
 * details for the user or the log.
 */
package rs.core;

public class RsError {
    private final String title;
    private final String details;

    public RsError(String title) {
        this(title, null);
    }

    public RsError(String title, String details) {
        this.title = title;
        this.details = details;
    }

    public String getTitle() {
        return title;
    }

    public String getDetails() {
        return details;
    }

    public String getDescription() {
        return toString();
    }

    @Override
    public String toString() {
        return details == null ? title : title + ": " + details;
    }
}
