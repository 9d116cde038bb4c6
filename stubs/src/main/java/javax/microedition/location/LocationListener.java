/*
 * Stand-in for the phone's Location API (JSR-179): no registry serves it.
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
