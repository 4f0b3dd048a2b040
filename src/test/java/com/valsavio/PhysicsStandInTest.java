/*
 * Collides bodies in the jbox2d-style World that the home page runs on. Gravity is zero. Two equal
 * circles meet head-on, then one of them runs into a box. The test checks the separation and
 * reflected velocities of the circles and that the box keeps its place.
 */
package com.valsavio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.CircleDef;
import org.jbox2d.collision.shapes.PolygonDef;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.World;
import org.junit.Test;

/** The physics stand-in (stubs/java/org/jbox2d) that the home page runs on: collisions. */
public class PhysicsStandInTest {

	/**
	 * Builds a body at (x, y). With circle set, it is a radius-10 circle with density 1, full
	 * restitution and no friction; its mass comes from its shape and it moves along x at vx.
	 * Otherwise it is a 20 by 200 box (setAsBox takes half-sizes), no mass is set from its shape,
	 * and vx is ignored.
	 */
	private static Body body(World world, float x, float y, float vx, boolean circle) {
		BodyDef def = new BodyDef();
		def.position.set(new Vec2(x, y));
		Body body = world.createBody(def);
		if (circle) {
			CircleDef shape = new CircleDef();
			shape.radius = 10;
			shape.density = 1;
			shape.restitution = 1;
			shape.friction = 0;
			body.createShape(shape);
			body.setMassFromShapes();
			body.setLinearVelocity(new Vec2(vx, 0));
		} else {
			PolygonDef wall = new PolygonDef();
			wall.setAsBox(10, 100);
			body.createShape(wall);
		}
		return body;
	}

	@Test
	public void bodiesMeetingSeparateWithVelocitiesReflectedAndAWallStays() {
		AABB bounds = new AABB();
		bounds.lowerBound.set(new Vec2(-500, -500));
		bounds.upperBound.set(new Vec2(500, 500));
		World world = new World(bounds, new Vec2(0, 0), false);
		Body left = body(world, -50, 0, 40, true);
		Body right = body(world, 50, 0, -40, true);
		Body wall = body(world, 200, 0, 0, false);
		// Forty steps of 0.1 cover 4 time units. The centres start 100 apart and touch at 20,
		// closing at 80, so the circles meet after (100 - 20) / 80 = 1 unit and spend the rest
		// moving apart.
		for (int i = 0; i < 40; i++)
			world.step(0.1f, 10);
		// equal circles meeting head-on: apart again, each going back the way it came
		assertTrue(right.getPosition().x - left.getPosition().x >= 20);
		assertEquals(-40, left.getLinearVelocity().x, 0.5);
		assertEquals(40, right.getLinearVelocity().x, 0.5);
		assertEquals(0, left.getPosition().y, 0.01);
		// the right one meets the wall: it bounces back, the wall does not move
		for (int i = 0; i < 60; i++)
			world.step(0.1f, 10);
		assertTrue(right.getLinearVelocity().x < 0);
		assertTrue(right.getPosition().x <= 180.5f);
		assertEquals(200, wall.getPosition().x, 0);
		assertEquals(0, wall.getPosition().y, 0);
	}
}
