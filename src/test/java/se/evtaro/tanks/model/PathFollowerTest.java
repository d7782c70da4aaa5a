/*
 * Checks how PathFollower keeps nodes, passes waypoints as the position moves, and smooths a path.
 * Each path is built from flat x, y pairs through the path helper.
 */
package se.evtaro.tanks.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.LinkedList;

import se.evtaro.tanks.util.PTPoint;

public class PathFollowerTest {

	/**
	 * Reads the values two at a time as x then y, so an odd count of values runs past the end of
	 * the array.
	 */
	private static PathFollower path(float... xy) {
		PathFollower follower = new PathFollower();
		for (int i = 0; i < xy.length; i += 2) {
			follower.addAbsoluteNode(xy[i], xy[i + 1]);
		}
		return follower;
	}

	@Test
	public void nodesCloserThanTwentyToTheLastOneAreDropped() {
		// (10,10) lies about 14.1 from (0,0), and (40,0) lies 10 from (30,0), so both are dropped
		// and only the start and (30,0) remain.
		LinkedList<PTPoint> nodes = path(0, 0, 10, 10, 30, 0, 40, 0).getNodes();
		assertEquals(2, nodes.size());
		assertTrue(nodes.getFirst().startPoint);
		assertEquals(30, nodes.getLast().x, 0);
	}

	@Test
	public void nodesWithinFifteenOfThePositionArePassed() {
		PathFollower follower = path(0, 0, 30, 0, 60, 0);
		// At 5 the node at 30 is 25 away, and at 10 it is still 20 away, so it stays next. At 40
		// it is 10 away and is passed.
		follower.updatePosition(5, 0);
		assertEquals(30, follower.getNextWaypoint().x, 0);
		follower.updatePosition(10, 0);
		assertEquals(30, follower.getNextWaypoint().x, 0);
		follower.updatePosition(40, 0);
		assertEquals(60, follower.getNextWaypoint().x, 0);
		follower.setEnabled(false);
		assertNull(follower.getNextWaypoint());
	}

	@Test
	public void smoothingCurvesThroughTheNodesFromTheSecondToTheLast() {
		PathFollower follower = path(0, 0, 30, 0, 60, 30, 90, 30, 120, 60);
		follower.convertToSmoothPath();
		LinkedList<PTPoint> nodes = follower.getNodes();
		assertEquals(8, nodes.size());
		assertTrue(nodes.getFirst().startPoint);
		assertEquals(30, nodes.getFirst().x, 0);
		assertEquals(60, nodes.get(3).x, 0.001);
		assertEquals(30, nodes.get(3).y, 0.001);
		assertEquals(120, nodes.getLast().x, 0);

		PathFollower shortPath = path(0, 0, 30, 0, 60, 0);
		shortPath.convertToSmoothPath();
		assertEquals(3, shortPath.getNodes().size());
	}
}
