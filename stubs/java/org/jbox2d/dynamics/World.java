/*
 * Stand-in for org.jbox2d.dynamics.World of the JBox2D 2.0 physics library (only the members this
 * app calls). A small replacement written for this project, not the library's code.
 * It really simulates, in a simplified way: bodies move by their velocity, gravity and linear
 * damping act on them, and overlapping shapes (circles and axis-aligned boxes, no rotation) are
 * pushed apart and bounce off each other.
 */
package org.jbox2d.dynamics;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.collision.AABB;
import org.jbox2d.collision.shapes.Shape;
import org.jbox2d.common.Vec2;

public class World {
	/** Speeds are capped at this (as Box2D 2.0 does) so bodies cannot pass through walls. */
	private static final float MAX_SPEED = 200f;
	/** With sleeping allowed, a body slower than this is put to sleep. */
	private static final float SLEEP_SPEED = 0.01f;

	private final AABB bounds;
	private final Vec2 gravity;
	private final boolean doSleep;
	private final List<Body> bodies = new ArrayList<Body>();

	// The contact found by the last collide call: normal from the first body to the second, depth.
	private float normalX, normalY, depth;

	public World(AABB worldAABB, Vec2 gravity, boolean doSleep) {
		bounds = worldAABB;
		this.gravity = new Vec2(gravity);
		this.doSleep = doSleep;
	}

	public Body createBody(BodyDef def) {
		Body body = new Body(this, def);
		bodies.add(body);
		return body;
	}

	public void destroyBody(Body body) {
		bodies.remove(body);
	}

	/**
	 * Advances the world by dt seconds: moves every body with mass, then resolves overlaps up to
	 * iterations times (fewer when nothing overlaps any more).
	 */
	public void step(float dt, int iterations) {
		for (Body b : bodies) {
			if (!b.isMoving()) continue;
			b.velocity.x += gravity.x * dt;
			b.velocity.y += gravity.y * dt;
			float damping = Math.max(0f, Math.min(1f, 1 - dt * b.linearDamping));
			b.velocity.x *= damping;
			b.velocity.y *= damping;
			float speed = (float) Math.sqrt(b.velocity.x * b.velocity.x + b.velocity.y * b.velocity.y);
			if (speed > MAX_SPEED) {
				b.velocity.x *= MAX_SPEED / speed;
				b.velocity.y *= MAX_SPEED / speed;
			}
			b.position.x += b.velocity.x * dt;
			b.position.y += b.velocity.y * dt;
			if (outOfBounds(b)) {
				b.frozen = true;
				b.velocity.x = 0;
				b.velocity.y = 0;
			}
			// A body here sleeps at once and only when there is no gravity; Box2D waits until a
			// body has stayed slow for a while, with gravity or not.
			if (doSleep && speed < SLEEP_SPEED && gravity.x == 0 && gravity.y == 0) b.putToSleep();
		}
		for (int i = 0; i < iterations; i++) {
			if (!resolveOverlaps()) break;
		}
	}

	/** One pass over all pairs of bodies; returns true if any pair overlapped. */
	private boolean resolveOverlaps() {
		boolean found = false;
		for (int i = 0; i < bodies.size(); i++) {
			for (int j = i + 1; j < bodies.size(); j++) {
				Body a = bodies.get(i), b = bodies.get(j);
				if (a.frozen || b.frozen || !(a.isMoving() || b.isMoving())) continue;
				for (Shape sa : a.shapes) {
					for (Shape sb : b.shapes) {
						if (collide(a, sa, b, sb)) {
							found = true;
							separate(a, sa, b, sb);
						}
					}
				}
			}
		}
		return found;
	}

	/** Pushes a and b apart along the contact normal and bounces their velocities off each other. */
	private void separate(Body a, Shape sa, Body b, Shape sb) {
		// A sleeping body with mass that is hit wakes up and takes part.
		if (a.sleeping && a.invMass > 0) a.wakeUp();
		if (b.sleeping && b.invMass > 0) b.wakeUp();
		float ima = a.invMass, imb = b.invMass, sum = ima + imb;
		if (sum == 0) return;

		// The whole depth is removed in one go; Box2D corrects only a part of it per iteration and
		// leaves a small slop of overlap.
		a.position.x -= normalX * depth * ima / sum;
		a.position.y -= normalY * depth * ima / sum;
		b.position.x += normalX * depth * imb / sum;
		b.position.y += normalY * depth * imb / sum;

		float rvx = b.velocity.x - a.velocity.x, rvy = b.velocity.y - a.velocity.y;
		float vn = rvx * normalX + rvy * normalY;
		if (vn >= 0) return; // already moving apart

		float restitution = Math.max(sa.restitution, sb.restitution);
		// Restitution acts here at any closing speed; Box2D bounces only when the bodies close
		// faster than a small velocity threshold.
		float jn = -(1 + restitution) * vn / sum;
		// Friction works against the sliding along the contact, at most friction * normal impulse.
		float tx = -normalY, ty = normalX;
		float vt = rvx * tx + rvy * ty;
		float maxFriction = (float) Math.sqrt(sa.friction * sb.friction) * jn;
		float jt = Math.max(-maxFriction, Math.min(maxFriction, -vt / sum));

		float ix = normalX * jn + tx * jt, iy = normalY * jn + ty * jt;
		a.velocity.x -= ix * ima;
		a.velocity.y -= iy * ima;
		b.velocity.x += ix * imb;
		b.velocity.y += iy * imb;
	}

	/** Finds whether two shapes overlap; if so sets normalX/normalY (from a to b) and depth. */
	private boolean collide(Body a, Shape sa, Body b, Shape sb) {
		float dx = b.position.x - a.position.x, dy = b.position.y - a.position.y;
		if (sa.isCircle && sb.isCircle) {
			float radii = sa.radius + sb.radius;
			float dist2 = dx * dx + dy * dy;
			if (dist2 >= radii * radii) return false;
			float dist = (float) Math.sqrt(dist2);
			normalX = dist > 0 ? dx / dist : 1;
			normalY = dist > 0 ? dy / dist : 0;
			depth = radii - dist;
			return true;
		}
		if (!sa.isCircle && !sb.isCircle) {
			float overlapX = sa.halfWidth + sb.halfWidth - Math.abs(dx);
			float overlapY = sa.halfHeight + sb.halfHeight - Math.abs(dy);
			if (overlapX <= 0 || overlapY <= 0) return false;
			setAxisNormal(overlapX < overlapY, dx, dy);
			depth = Math.min(overlapX, overlapY);
			return true;
		}
		// A circle and a box: find the contact as seen from the box, then turn it round if needed.
		boolean circleFirst = sa.isCircle;
		Shape circle = circleFirst ? sa : sb, box = circleFirst ? sb : sa;
		// Offset of the circle's centre from the box's centre.
		float cx = circleFirst ? -dx : dx, cy = circleFirst ? -dy : dy;
		float nearX = Math.max(-box.halfWidth, Math.min(box.halfWidth, cx));
		float nearY = Math.max(-box.halfHeight, Math.min(box.halfHeight, cy));
		if (nearX != cx || nearY != cy) {
			// The centre is outside the box: the contact is at the nearest point of the box.
			float ox = cx - nearX, oy = cy - nearY;
			float dist2 = ox * ox + oy * oy;
			if (dist2 >= circle.radius * circle.radius) return false;
			float dist = (float) Math.sqrt(dist2);
			normalX = ox / dist;
			normalY = oy / dist;
			depth = circle.radius - dist;
		} else {
			// The centre is inside the box: leave through the nearest side.
			float toSideX = box.halfWidth - Math.abs(cx), toSideY = box.halfHeight - Math.abs(cy);
			setAxisNormal(toSideX < toSideY, cx, cy);
			depth = Math.min(toSideX, toSideY) + circle.radius;
		}
		// The normal so far points from the box to the circle.
		if (circleFirst) {
			normalX = -normalX;
			normalY = -normalY;
		}
		return true;
	}

	private void setAxisNormal(boolean alongX, float dx, float dy) {
		normalX = alongX ? (dx < 0 ? -1 : 1) : 0;
		normalY = alongX ? 0 : (dy < 0 ? -1 : 1);
	}

	/** True when none of the body's shapes reaches into the world's bounds any more. */
	private boolean outOfBounds(Body b) {
		for (Shape s : b.shapes) {
			if (b.position.x + s.halfWidth > bounds.lowerBound.x && b.position.x - s.halfWidth < bounds.upperBound.x
					&& b.position.y + s.halfHeight > bounds.lowerBound.y && b.position.y - s.halfHeight < bounds.upperBound.y) {
				return false;
			}
		}
		return true;
	}
}
