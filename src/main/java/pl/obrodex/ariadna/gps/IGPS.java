package pl.obrodex.ariadna.gps;

import java.io.IOException;

/**
 * Bazowy inteferjs dostępu do GPS;
 * W tym interfejsie nie ma potrzeby bezpośredniego zarządzania zdarzeniami - obsługa wymienia informacje przez handler zdarzeń;
 *
 */
public interface IGPS {
    void startGPS() throws IOException;
    void stopGPS();
}
