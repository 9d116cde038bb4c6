/*
 * Stand-in for the phone's Location API (JSR-179): no registry serves it. Only what the guide
 * calls. The guide asks for a provider with default criteria, so nothing is kept here.
 */
package javax.microedition.location;

public class Criteria {
}
