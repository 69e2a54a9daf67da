/*
 * Empty interface with no members for implementors to provide.
 */
package app.ui2;

public interface ProviderMarker {
}
