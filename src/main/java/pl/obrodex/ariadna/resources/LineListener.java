/*
 * Receives text lines one at a time; readLines ends with null.
 */
package pl.obrodex.ariadna.resources;

public interface LineListener {
    void acceptLine(String line);
}
