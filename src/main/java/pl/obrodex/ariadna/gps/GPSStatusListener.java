package pl.obrodex.ariadna.gps;

/**
 * Informuje moduł obsługi GUI o zmianie stanu dostępności urządzenia GPS oraz jego fix'ie.
 */
public interface GPSStatusListener {
    void changeGPSStatus(boolean enabled);

    void changeGPSFixStatus(boolean fix);
}
