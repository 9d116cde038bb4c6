/*
 * Exposes a GPRS downloader to components that need HTTP content access.
 */
package pl.obrodex.ariadna.gprs;

public interface GPRSProvider {
	public GPRS getGPRS();
}
