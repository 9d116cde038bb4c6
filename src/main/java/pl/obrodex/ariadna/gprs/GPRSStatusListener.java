/*
 * Callback for components that react to GPRS being switched on or off.
 */
package pl.obrodex.ariadna.gprs;

public interface GPRSStatusListener {
	public void changeGPRSStatus(boolean on);
}
