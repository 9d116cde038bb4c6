/*
 * Defines what the midlet exposes to the rest of the program: its MIDlet, its Display and its
 * event queue, plus the GPRS and GPS status callbacks.
 */
package pl.obrodex.ariadna;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.gprs.GPRSStatusListener;
import pl.obrodex.ariadna.gps.GPSStatusListener;

public interface GUI extends GPRSStatusListener, GPSStatusListener {
    public MIDlet getMIDlet();

    public Display getDisplay();

    public EventHandler getEventHandler();
}
