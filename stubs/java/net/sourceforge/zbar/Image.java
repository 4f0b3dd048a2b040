/*
 * Stand-in for net.sourceforge.zbar.Image of the ZBar barcode scanner's Java API (only the members
 * this app calls). Written for this project; decoding is handed on to ZXing.
 */
package net.sourceforge.zbar;

/**
 * A frame to scan. The scanner reads its first width * height bytes as 8-bit grey pixels, row by
 * row: that is the "Y800" format, and also the luminance plane a camera preview frame (NV21)
 * starts with.
 */
public class Image {
	final int width, height;
	final String format;
	byte[] data;

	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		this.format = format;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
}
