/*
 * Checks that QuadTree re-files an entity after it moves, and that a tree cleared and refilled
 * many times holds no stale entries. The tests use 10 by 10 boxes on a 100 by 100 map.
 */
package se.evtaro.tanks.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.entities.Entity;

@RunWith(RobolectricTestRunner.class)
public class QuadTreeTest {

	private static Rectangle box(float x, float y) {
		Rectangle r = new Rectangle(10, 10, 0);
		r.setPosition(x, y);
		return r;
	}

	private static Entity entity(float x, float y) {
		Entity e = new Entity("box");
		e.setShape(box(x, y));
		return e;
	}

	@Test
	public void refreshMovesAnEntityToTheCellItNowLiesIn() {
		Entity moving = entity(65, 15);
		Entity other = entity(75, 75);
		QuadTree tree = new QuadTree(100, 100);
		tree.rebuild(100, 100, Arrays.asList(moving, other));

		// Now it pokes out over the map's left edge.
		moving.getShape().setPosition(2, 15);
		List<Entity> none = Collections.emptyList();
		// Nothing is passed in, so only the moved shape can change what the tree returns.
		tree.refresh(none, none);

		// The entity is found from its new spot and no longer from its old one, so it was not left
		// in its old place.
		assertEquals(Collections.singleton(moving), tree.findCandidates(box(5, 15)));
		assertTrue(tree.findCandidates(box(65, 15)).isEmpty());
	}

	@Test
	public void clearedTreeCanBeFilledAgainAndAgain() {
		Entity left = entity(15, 15);
		Entity right = entity(75, 75);
		QuadTree tree = new QuadTree(100, 100);
		for (int i = 0; i < 30; i++) {
			tree.clear();
			tree.addObject(left);
			tree.addObject(right);
		}
		// Thirty rounds of clearing and refilling still leave a query at the right box returning
		// only that one entity.
		assertEquals(Collections.singleton(right), tree.findCandidates(box(75, 75)));
	}
}
