/*
 * Robolectric tests of the collision shapes. Each test places shapes, sets size or points first
 * and position last, then calls hasCollided. That call returns a ResponseObject carrying a normal
 * and an overlap depth on a hit, and null otherwise. The last test checks VectorUtils.normalize.
 */
package se.evtaro.tanks.collision;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollisionTest {

	private static Rectangle rectangle(int w, int h, int angle, float x, float y) {
		Rectangle r = new Rectangle(w, h, angle);
		r.setPosition(x, y);
		return r;
	}

	private static Circle circle(int radius, float x, float y) {
		Circle c = new Circle();
		c.setRadius(radius);
		c.setPosition(x, y);
		return c;
	}

	@Test
	public void pointHitsOnlyTheInsideOfShapes() {
		// The box is centred on its position: 40 wide at x 100, it spans 80 to 120. So 110 is
		// inside, 125 is outside, and 120 lies on the edge, which counts as a miss.
		Rectangle box = rectangle(40, 20, 0, 100, 100);
		assertNotNull(box.hasCollided(new Point(110, 105)));
		assertNull(box.hasCollided(new Point(125, 100)));
		assertNull(box.hasCollided(new Point(120, 100)));

		// (6, 6) lies about 8.49 from the centre, inside radius 10. (10, 0) lies exactly on the
		// rim, which counts as a miss.
		Circle round = circle(10, 0, 0);
		assertNotNull(round.hasCollided(new Point(6, 6)));
		assertNull(round.hasCollided(new Point(10, 0)));

		Triangle triangle = new Triangle();
		triangle.setPoints(0, 30, 30, -30, -30, -30);
		triangle.setPosition(200, 200);
		assertNotNull(triangle.hasCollided(new Point(200, 190)));
		assertNull(triangle.hasCollided(new Point(225, 225)));

		Line line = new Line(0, 0, 10, 10);
		// (5, 5) lies on the segment from (0, 0) to (10, 10), while (5, 6) lies off it.
		assertNotNull(new Point(5, 5).hasCollided(line));
		assertNull(new Point(5, 6).hasCollided(line));
	}

	@Test
	public void pointAsTheTestedShapeChecksAgainstTheOtherOne() {
		Point point = new Point(0, 0);
		point.setPosition(100, 100);
		assertNotNull(point.hasCollided(rectangle(20, 20, 0, 100, 100)));
		// A 20-wide box at x 130 spans 120 to 140, which misses the point at 100.
		assertNull(point.hasCollided(rectangle(20, 20, 0, 130, 100)));
	}

	@Test
	public void placedPointTurnsWithTheShapeAroundItsPosition() {
		// The offset is added before turning: (10, 0) plus (0, 5) gives (10, 5). Turned 90 degrees
		// this becomes (-5, 10), and placing it at (100, 100) gives (95, 110).
		Point point = new Point(10, 0);
		point.setOffset(0, 5);
		point.setRotation(90);
		point.setPosition(100, 100);
		assertEquals(95, point.x, 0.001);
		assertEquals(110, point.y, 0.001);
		assertEquals(95, point.getBounds().left, 0.001);
		assertEquals(110, point.getBounds().top, 0.001);
	}

	@Test
	public void overlappingCirclesAreSeparatedAlongTheLineBetweenTheirCentres() {
		// The centres are 3 apart and the radii sum to 4, so the overlap is 1. The normal (-3, 0)
		// runs from the second centre to the first and is not scaled to unit length. At a distance
		// of 5 there is no hit.
		ResponseObject hit = circle(2, 0, 0).hasCollided(circle(2, 3, 0));
		assertArrayEquals(new float[] {-3, 0}, hit.getNormal(), 0.001f);
		assertEquals(1, hit.getOverlap(), 0.001);
		assertNull(circle(2, 0, 0).hasCollided(circle(2, 5, 0)));
	}

	@Test
	public void overlappingBoxesReportTheShallowestAxisAndDepth() {
		ResponseObject hit = rectangle(10, 10, 0, 0, 0).hasCollided(rectangle(10, 10, 0, 8, 0));
		float[] normal = hit.getNormal();
		assertEquals(0, normal[1], 0.001);
		// The half-widths are 5 and 5 and the centres 8 apart, so the depth is 2 once the overlap
		// is divided by the length of the axis.
		assertEquals(2, hit.getOverlap() / Math.abs(normal[0]), 0.001);
		// The box turned 45 degrees reaches about 7.07 from its centre. 5 + 7.07 is less than 20,
		// so there is no hit.
		assertNull(rectangle(10, 10, 0, 0, 0).hasCollided(rectangle(10, 10, 45, 20, 0)));
	}

	@Test
	public void hitWithoutAnAxisGivesAZeroNormalThatCallersMayChange() {
		ResponseObject hit = new Point(0, 0).hasCollided(circle(5, 0, 0));
		assertEquals(0, hit.getOverlap(), 0);
		float[] normal = hit.getNormal();
		normal[0] = 7;
		// getNormal gives back a separate array, so changing the returned values leaves the hit's
		// normal as it was.
		assertArrayEquals(new float[] {0, 0}, hit.getNormal(), 0);
	}

	private static Polygon polygon(float x, float y, float... points) {
		Polygon p = new Polygon();
		p.setPoints(points);
		p.setPosition(x, y);
		return p;
	}

	@Test
	public void polygonsCheckEveryEdgeAgainstCirclesTrianglesAndLines() {
		Polygon pentagon = polygon(100, 100, 0, 20, 19, 6, 12, -16, -12, -16, -19, 6);
		assertNotNull(pentagon.hasCollided(circle(5, 100, 100)));

		Triangle triangle = new Triangle();
		triangle.setPoints(0, 0, 10, 0, 0, 10);
		triangle.setPosition(0, 0);
		// The triangle's long edge is x + y = 10. The square's nearest corner, (8, 8), sums to 16,
		// so the two shapes do not meet.
		assertNull(polygon(0, 0, 8, 8, 12, 8, 12, 12, 8, 12).hasCollided(triangle));
		// This square crosses the long edge: (2, 2) sums to 4 and (6, 6) sums to 12. So the check
		// finds the hit from either side.
		Polygon inside = polygon(0, 0, 2, 2, 6, 2, 6, 6, 2, 6);
		assertNotNull(triangle.hasCollided(inside));
		assertNotNull(inside.hasCollided(triangle));

		Polygon square = polygon(100, 100, 0, 0, 10, 0, 10, 10, 0, 10);
		// Point values are relative to the position, so the square spans 100 to 110 and the
		// segment crosses its edge at y 110.
		assertNotNull(new Line(105, 108, 105, 115).hasCollided(square));
	}

	@Test
	public void normalizedAxesHaveUnitLength() {
		// Each pair of values is scaled as its own vector: (3, 4) becomes (0.6, 0.8) and (0, -2)
		// becomes (0, -1).
		assertArrayEquals(new float[] {0.6f, 0.8f, 0, -1}, VectorUtils.normalize(new float[] {3, 4, 0, -2}), 0.0001f);
	}
}
