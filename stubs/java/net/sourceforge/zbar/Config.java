/*
 * Stand-in for net.sourceforge.zbar.Config of the ZBar barcode scanner's Java API (only the
 * members this app calls). Written for this project; decoding is handed on to ZXing.
 */
package net.sourceforge.zbar;

/** Scanner setting names for ImageScanner.setConfig. */
public class Config {
	/** Scan every n-th pixel column. */
	public static final int X_DENSITY = 0x100;
	/** Scan every n-th pixel row. */
	public static final int Y_DENSITY = 0x101;
}
