/*
 * Stand-in for the phone's Location API (JSR-179): no registry serves it.
 */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
