/*
 * Stand-in for org.jbox2d.collision.shapes.ShapeDef of the JBox2D 2.0 physics library (only the
 * members this app calls). A small replacement written for this project, not the library's code.
 */
package org.jbox2d.collision.shapes;

/** What a shape is made of; handed to Body.createShape. Subclasses give the geometry. */
public class ShapeDef {
	/** Mass per unit area; 0 gives no mass. */
	public float density = 0f;
	/** Coulomb friction coefficient (mixed between two shapes as the square root of the product). */
	public float friction = 0.2f;
	/** Bounciness: 0 stops along the contact normal, 1 bounces back at the same speed. */
	public float restitution = 0f;
}
