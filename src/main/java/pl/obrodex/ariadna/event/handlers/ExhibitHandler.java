/*
 * Plays the audio files listed in the "/audio" mapping when an exhibit code event arrives. getKey
 * keeps only numeric keys and getValue parses values as arrays. trigger looks the code up and
 * plays its files or "error", remembering one file so a later repeat request can replay it.
 */
package pl.obrodex.ariadna.event.handlers;

import pl.obrodex.ariadna.event.Event;
import pl.obrodex.ariadna.event.EventHandler;
import pl.obrodex.ariadna.util.Logger;

/**
 * Handler for all events regarding exhibits
 */
public class ExhibitHandler extends AbstractHandler {

    private static final String KEY_MAPPING_FILE = "/audio";

    public static final String REPEAT_LAST_DESCRIPTION = "repeat";

    String lastExhibitFiles;

    public ExhibitHandler(final EventHandler eventHandler) {
        super(eventHandler, KEY_MAPPING_FILE, Event.EXHIBIT_CODE);
    }

    protected void trigger(final Object data) {

        // A reference comparison, so a repeat needs the REPEAT_LAST_DESCRIPTION constant or the
        // same interned literal.
        if (data == REPEAT_LAST_DESCRIPTION) {
            if (lastExhibitFiles != null) {
                eventHandler.add(new Event(Event.AUDIO, new String[]{lastExhibitFiles}));
            }
            return;
        }

        Logger.info("Exhibit: \"" + data + "\"");

        String[] musicFiles = (String[]) map.get(data);
        if (musicFiles == null) {
            // An unknown code also clears the repeat target, so a following repeat plays nothing.
            lastExhibitFiles = null;
            eventHandler.add(new Event(Event.AUDIO, "error"));
        } else {
            /* If all is OK then first - prepare for repeating -
             * then signal is passed to sound subsystem
             */
            lastExhibitFiles = musicFiles[musicFiles.length - 1];
            // Only the last file is kept for repeating: for {intro, desc}, a repeat plays {desc}.
            eventHandler.add(new Event(Event.AUDIO, musicFiles));
        }
    }

    /**
     * The text is returned unchanged when it parses as an int, so "07" stays "07", and lookups
     * must use the same text.
     */
    protected Object getKey(final String value) {
        Object key;

        try {
            Integer.parseInt(value);
            key = value;
        } catch (NumberFormatException nfe) {
            key = null;
        }

        return key;
    }

    protected Object getValue(final String value) {
        return getArrayValue(value);
    }
}
