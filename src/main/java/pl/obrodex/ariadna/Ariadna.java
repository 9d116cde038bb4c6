package pl.obrodex.ariadna;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;

/**
 * This is the application midlet itself, containing the entry points for the application - startApp(),
 * pauseApp() and destroyApp().
 */
public class Ariadna extends MIDlet implements GUI {
    static final String COPYRIGHT = "(c) Copyright 2009-2010 by Jan Nowak. All rights reserved.";
    private boolean midletPaused = false;

    private EventHandler eventHandler = new EventHandler(this);

    /**
     * Written by the GPRS and GPS status callbacks below and only stored, not acted on, in this
     * class.
     */
    boolean gprsStatus, gpsStatus, gpsFix;

    /**
     * The main entry point into the MIDlet (when it is ran for the first time).
     */
    public void startApp() {
        // startApp is also called when resuming from pause, so STARTUP is queued only on the first
        // start and never again after a pause.
        if (!midletPaused) {
            eventHandler.add(new Event(Event.STARTUP, this));
        }
        // Cleared after the check so a later pause/resume cycle is recognised again.
        midletPaused = false;
    }

    /**
     * Inherited paused MIDlet handler.
     */
    public void pauseApp() {
        midletPaused = true;
    }

    /**
     * The code to be executed when the MIDlet needs to be destroyed.
     */
    public void destroyApp(boolean unconditional) {
        // Ends the MIDlet whether or not the destroy is unconditional; nothing is released here
        // first.
        notifyDestroyed();
    }

    public void changeGPRSStatus(boolean active) {
        gprsStatus = active;
    }

    public void changeGPSStatus(boolean active) {
        gpsStatus = active;
    }

    public void changeGPSFixStatus(boolean fix) {
        gpsFix = fix;
    }


    /**
     * Fetched from the platform on every call rather than cached.
     */
    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public MIDlet getMIDlet() {
        return this;
    }

    public EventHandler getEventHandler() {
        return eventHandler;
    }
}
