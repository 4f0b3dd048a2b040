/*
 * Stand-in for org.jbox2d.common.Vec2 of the JBox2D 2.0 physics library (only the members this
 * app calls). A small replacement written for this project, not the library's code.
 */
package org.jbox2d.common;

/** A 2D vector with public, mutable coordinates. */
public class Vec2 {
	public float x, y;

	public Vec2() {
		this(0, 0);
	}

	public Vec2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public Vec2(Vec2 other) {
		this(other.x, other.y);
	}

	/** Copies other's coordinates into this vector and returns this vector. */
	public Vec2 set(Vec2 other) {
		x = other.x;
		y = other.y;
		return this;
	}

	@Override
	public String toString() {
		return "(" + x + "," + y + ")";
	}
}
