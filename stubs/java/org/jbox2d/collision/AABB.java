/*
 * Stand-in for org.jbox2d.collision.AABB of the JBox2D 2.0 physics library (only the members this
 * app calls). A small replacement written for this project, not the library's code.
 */
package org.jbox2d.collision;

import org.jbox2d.common.Vec2;

/** An axis-aligned bounding box; the World uses one as its bounds. */
public class AABB {
	public Vec2 lowerBound = new Vec2();
	public Vec2 upperBound = new Vec2();

	public AABB() {
	}
}
