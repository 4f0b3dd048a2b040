/*
 * Stand-in for net.sourceforge.zbar.SymbolSet of the ZBar barcode scanner's Java API (only the
 * members this app calls). Written for this project; decoding is handed on to ZXing.
 */
package net.sourceforge.zbar;

import java.util.AbstractCollection;
import java.util.Iterator;
import java.util.List;

/** The barcodes found by the last scan. */
public class SymbolSet extends AbstractCollection<Symbol> {
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}

	@Override
	public int size() {
		return symbols.size();
	}
}
