/*
 * Stand-in for org.jbox2d.dynamics.Body of the JBox2D 2.0 physics library (only the members this
 * app calls). A small replacement written for this project, not the library's code.
 * Bodies do not rotate: the angle given to setXForm is kept but not used.
 */
package org.jbox2d.dynamics;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.collision.shapes.ShapeDef;
import org.jbox2d.common.Vec2;

/** A rigid body made of shapes. A body without mass (the default) never moves. */
public class Body {
	final World world;
	final List<Shape> shapes = new ArrayList<Shape>();
	final Vec2 position;
	final Vec2 velocity = new Vec2();
	float angle;
	final float linearDamping;
	float mass, invMass;
	boolean sleeping;
	/** Set once the body has left the world's bounds; a frozen body no longer moves or collides. */
	boolean frozen;

	Body(World world, BodyDef def) {
		this.world = world;
		position = new Vec2(def.position);
		linearDamping = def.linearDamping;
	}

	/** Adds a shape; the body's mass changes only when setMassFromShapes is called. */
	public Shape createShape(ShapeDef def) {
		Shape shape = new Shape(def);
		shapes.add(shape);
		return shape;
	}

	/** Mass = sum of density * area over the shapes; a mass of 0 keeps the body still. */
	public void setMassFromShapes() {
		mass = 0;
		for (Shape shape : shapes) mass += shape.density * shape.getArea();
		invMass = mass > 0 ? 1 / mass : 0;
	}

	/** A copy of the body's centre. */
	public Vec2 getPosition() {
		// JBox2D hands back the body's own vector; this copy means writing to the result never
		// moves the body.
		return new Vec2(position);
	}

	/** A copy of the body's velocity (units per second). */
	public Vec2 getLinearVelocity() {
		return new Vec2(velocity);
	}

	public void setLinearVelocity(Vec2 v) {
		velocity.set(v);
	}

	/** Moves the body to position at once; returns false (and does nothing) if the body is frozen. */
	public boolean setXForm(Vec2 position, float angle) {
		if (frozen) return false;
		this.position.set(position);
		this.angle = angle;
		return true;
	}

	public void wakeUp() {
		sleeping = false;
	}

	/** A sleeping body stops and is not moved by steps until woken (by wakeUp or a hit). */
	public void putToSleep() {
		sleeping = true;
		velocity.x = 0;
		velocity.y = 0;
	}

	/** True if the body has mass and is neither asleep nor frozen. */
	boolean isMoving() {
		return invMass > 0 && !sleeping && !frozen;
	}
}
