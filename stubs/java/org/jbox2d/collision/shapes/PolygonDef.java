/*
 * Stand-in for org.jbox2d.collision.shapes.PolygonDef of the JBox2D 2.0 physics library (only the
 * members this app calls). A small replacement written for this project, not the library's code.
 * Only boxes are supported, and bodies do not rotate, so a box stays axis-aligned.
 */
package org.jbox2d.collision.shapes;

/** A box centred on its body's position. */
public class PolygonDef extends ShapeDef {
	float halfWidth, halfHeight;

	public PolygonDef() {
	}

	/** Makes this a box reaching hx to each side and hy up and down from the body's position. */
	public void setAsBox(float hx, float hy) {
		halfWidth = hx;
		halfHeight = hy;
	}
}
