/*
 * Stand-in for org.jbox2d.collision.shapes.CircleDef of the JBox2D 2.0 physics library (only the
 * members this app calls). A small replacement written for this project, not the library's code.
 */
package org.jbox2d.collision.shapes;

/** A circle centred on its body's position. */
public class CircleDef extends ShapeDef {
	public float radius = 1f;

	public CircleDef() {
	}
}
