/*
 * Stand-in for net.sourceforge.zbar.Symbol of the ZBar barcode scanner's Java API (only the
 * members this app calls). Written for this project; decoding is handed on to ZXing.
 */
package net.sourceforge.zbar;

/** One decoded barcode. */
public class Symbol {
	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	/** The barcode's text. */
	public String getData() {
		return data;
	}
}
