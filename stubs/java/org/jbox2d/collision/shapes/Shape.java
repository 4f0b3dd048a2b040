/*
 * Stand-in for org.jbox2d.collision.shapes.Shape of the JBox2D 2.0 physics library: what
 * Body.createShape returns. A small replacement written for this project, not the library's code.
 */
package org.jbox2d.collision.shapes;

/** A shape fixed to a body: a circle or an axis-aligned box, centred on the body's position. */
public class Shape {
	public final boolean isCircle;
	/** The circle's radius (0 for a box). */
	public final float radius;
	/** Half the extent along x and y; for a circle both equal the radius. */
	public final float halfWidth, halfHeight;
	public final float density, friction, restitution;

	/** Copies the definition, so changing the def afterwards does not change the shape. */
	public Shape(ShapeDef def) {
		isCircle = def instanceof CircleDef;
		if (isCircle) {
			radius = ((CircleDef) def).radius;
			halfWidth = radius;
			halfHeight = radius;
		} else {
			PolygonDef box = (PolygonDef) def;
			radius = 0;
			halfWidth = box.halfWidth;
			halfHeight = box.halfHeight;
		}
		density = def.density;
		friction = def.friction;
		restitution = def.restitution;
	}

	public float getArea() {
		return isCircle ? (float) Math.PI * radius * radius : 4 * halfWidth * halfHeight;
	}
}
