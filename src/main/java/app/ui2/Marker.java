package app.ui2;

/**
 * Declares no members, so implementing it adds no obligations.
 */
public interface Marker {
}
