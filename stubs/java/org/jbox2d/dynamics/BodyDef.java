/*
 * Stand-in for org.jbox2d.dynamics.BodyDef of the JBox2D 2.0 physics library (only the members
 * this app calls). A small replacement written for this project, not the library's code.
 */
package org.jbox2d.dynamics;

import org.jbox2d.common.Vec2;

/** Where a body starts and how fast its motion dies away; handed to World.createBody. */
public class BodyDef {
	public Vec2 position = new Vec2();
	/** Each step multiplies the velocity by (1 - dt * linearDamping), not below 0. */
	public float linearDamping = 0f;

	public BodyDef() {
	}
}
