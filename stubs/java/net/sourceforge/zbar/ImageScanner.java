/*
 * Stand-in for net.sourceforge.zbar.ImageScanner of the ZBar barcode scanner's Java API (only the
 * members this app calls). Written for this project: decoding is handed on to ZXing
 * (com.google.zxing core), which finds QR codes and the common 1D/2D barcodes.
 */
package net.sourceforge.zbar;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

/** Finds barcodes in an Image. */
public class ImageScanner {
	private final Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
	private final List<Symbol> results = new ArrayList<Symbol>();

	public ImageScanner() {
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
	}

	/**
	 * Accepted for compatibility. ZXing always reads the whole frame, so settings such as
	 * Config.X_DENSITY change nothing.
	 */
	public void setConfig(int symbol, int config, int value) {
	}

	/**
	 * Scans the image and keeps what it finds for getResults. Returns the number of barcodes found
	 * (0 when none, or when the image has no data or too little of it).
	 */
	public int scanImage(Image image) {
		results.clear();
		if (image.data == null || image.width <= 0 || image.height <= 0
				|| image.data.length < image.width * image.height) {
			return 0;
		}
		// Image.format is never checked here, so any bytes are read as grey; ZBar itself returns
		// -1 unless the format is Y800 or GREY.
		PlanarYUVLuminanceSource grey = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				0, 0, image.width, image.height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(grey));
		try {
			Result[] found = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap, hints);
			for (Result result : found) results.add(new Symbol(result.getText()));
		} catch (ReaderException e) {
			// nothing found in this frame
		}
		return results.size();
	}

	/** The barcodes found by the last scanImage call. */
	public SymbolSet getResults() {
		return new SymbolSet(new ArrayList<Symbol>(results));
	}
}
