/*
 * Decides whether two shapes collide and, for most pairs, along which vector and how far to push
 * them apart. The public entry point first rejects pairs whose bounds do not overlap. It then
 * picks a pair-specific test by the two type codes. Convex vertex lists go through one
 * separating-axis routine, and circles are turned into point sets for it; line segments are tested
 * edge by edge, and points by a side-of-edge test. Hits from the axis, circle-circle and line
 * tests also write static fields that the debug draw method renders, so those fields hold the most
 * recent hit and are shared by all callers and instances.
 */
package se.evtaro.tanks.collision;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import se.evtaro.tanks.model.VisualDebug;

public class CollisionChecker implements VisualDebug {
	
	/**
	 * Used only by draw: shape y values are drawn at offsetY minus y. Half of offsetY, together
	 * with offsetX, gives the fixed origin from which axis and push vectors are drawn.
	 */
	private static float offsetX = 427f;
	private static float offsetY = 480f;
	
	/**
	 * Debug snapshot of the last hit. shape1 and shape2 are the vertex arrays and axises the axis
	 * list of the last separating-axis collision, and respons is its push vector; a circle-circle
	 * hit nulls these and sets circle1 and circle2 instead.
	 */
	private static float[] shape1;
	private static float[] shape2;
	private static float[] axises;
	private static float[] respons;
	private static Circle circle1;
	private static Circle circle2;
	/**
	 * Set by the line tests to the segment or edge involved in the hit. Neither the
	 * separating-axis test nor the circle-circle test resets it, so it stays drawn across later
	 * hits of those kinds.
	 */
	private static float[] line;

	public static final int TYPE_TANK          = 1;
	public static final int TYPE_PROJECTILE    = 2;
	
	/**
	 * The same instance is returned for every line-against-edge hit, so those results carry no
	 * per-hit vector or depth.
	 */
	private static final ResponseObject defaultResponse = new ResponseObject();

	/**
	 * Several branches swap the arguments so the private method gets the order it expects. The
	 * push vector is then oriented relative to whichever shape became that method's first
	 * argument, which is not always o1.
	 */
	public static ResponseObject hasCollided(Shape o1, Shape o2) {
		
		// Check the bounding box of the two shapes
		if (!boxOverlap(o1, o2)) {
			return null;
		}
		
		
		// Circle agains...
		if (o1.type == Shape.CIRCLE) {
			// Circle agains Circle
			if (o2.type == Shape.CIRCLE) {
				return hasCollided((Circle) o1, (Circle) o2);
			} 
			// Circle agains rectangle
			else if (o2.type == Shape.RECTANGLE) {
				return hasCollided((Rectangle) o2, (Circle) o1);
			} 
			// Circle agains triangle
			else if (o2.type == Shape.TRIANGLE) {
				return hasCollided((Triangle) o2, (Circle) o1);
			} 
			// Circle against a shape that does its own check
			else if (o2.type == Shape.COMPOUND) {
				// Any pair involving a COMPOUND shape leaves this dispatcher after the bounds
				// check and runs that shape's own test against the other shape.
				return o2.hasCollided(o1);
			}
			// Circle against polygon
			else if (o2.type == Shape.POLYGON) {
				return hasCollided((Polygon) o2, (Circle) o1);
			}
			// Circle against line
			else if (o2.type == Shape.LINE) {
				return hasCollided((Line) o2, (Circle) o1);
			}
			// Circle against point
			else if (o2.type == Shape.POINT) {
				return hasCollided((Point) o2, (Circle) o1);
			}
		}
		
		
		// Rectangle agains...
		else if (o1.type == Shape.RECTANGLE) {
			// Rectangle agains circle
			if (o2.type == Shape.CIRCLE) {
				return hasCollided((Rectangle) o1, (Circle) o2);
			} 
			// Rectangle agains Rectangle
			else if (o2.type == Shape.RECTANGLE) {
				return hasCollided((Rectangle) o1, (Rectangle) o2);
			} 
			// Rectangle agains triangle
			else if (o2.type == Shape.TRIANGLE) {
				return hasCollided((Rectangle) o1, (Triangle) o2);
			}
			// Rectangle against a shape that does its own check
			else if (o2.type == Shape.COMPOUND) {
				return o2.hasCollided(o1);
			}
			// Rectangle against polygon
			else if (o2.type == Shape.POLYGON) {
				return hasCollided((Polygon) o2, (Rectangle) o1);
			}
			// Rectangle against line
			else if (o2.type == Shape.LINE) {
				return hasCollided((Line) o2, (Rectangle) o1);
			}
			// Rectangle against point
			else if (o2.type == Shape.POINT) {
				return hasCollided((Point) o2, (Rectangle) o1);
			}
		}
		
		
		// Triangle against...
		else if (o1.type == Shape.TRIANGLE) {
			// Triangle against Rectangle
			if (o2.type == Shape.RECTANGLE) {
				return hasCollided((Rectangle) o2, (Triangle) o1);
			}
			// Triangle against Circle
			else if (o2.type == Shape.CIRCLE) {
				return hasCollided((Triangle) o1, (Circle) o2);
			}
			// Triangle against a shape that does its own check
			else if (o2.type == Shape.COMPOUND) {
				return o2.hasCollided(o1);
			}
			// Triangle against line
			else if (o2.type == Shape.LINE) {
				// Re-enters the dispatcher with the arguments swapped, which lands in the
				// Line-against-Triangle branch after repeating the bounds check.
				return hasCollided(o2, o1);
			} 
			// Triangle against point
			else if (o2.type == Shape.POINT) {
				return hasCollided((Point) o2, (Triangle) o1);
			}
			// Triangle against polygon
			else if (o2.type == Shape.POLYGON) {
				return hasCollided((Polygon) o2, (Triangle) o1);
			}
		}
		
		
		// Polygon against...
		else if (o1.type == Shape.POLYGON) {
			// Polygon against circle
			if (o2.type == Shape.CIRCLE) {
				return hasCollided((Polygon) o1, (Circle) o2);
			}
			// Polygon against rectangle
			else if (o2.type == Shape.RECTANGLE) {
				return hasCollided((Polygon) o1, (Rectangle) o2);
			}
			// Polygon against triangle
			else if (o2.type == Shape.TRIANGLE) {
				return hasCollided((Polygon) o1, (Triangle) o2);
			}
			// Polygon against a shape that does its own check
			else if (o2.type == Shape.COMPOUND) {
				return o2.hasCollided(o1);
			}
			// Polygon agains line
			else if (o2.type == Shape.LINE) {
				return hasCollided((Line) o2, (Polygon) o1);
			}
			// Polygon agains point
			else if (o2.type == Shape.POINT) {
				return hasCollided((Point) o2, (Polygon) o1);
			}
		}
		
		
		// Line against...
		else if (o1.type == Shape.LINE) {
			// Line against Triangle
			if (o2.type == Shape.TRIANGLE) {
				return hasCollided((Line) o1, (Triangle) o2);
			}
			// Line against Rectangle
			else if (o2.type == Shape.RECTANGLE) {
				return hasCollided((Line) o1, (Rectangle) o2);
			}
			// Line against Circle
			else if (o2.type == Shape.CIRCLE) {
				return hasCollided((Line) o1, (Circle) o2);
			}
			// Line against polygon
			else if (o2.type == Shape.POLYGON) {
				return hasCollided((Line) o1, (Polygon) o2);
			}
			// Line agains a shape that does its own check
			else if (o2.type == Shape.COMPOUND) {
				return o2.hasCollided(o1);
			}
			// Line agains point
			else if (o2.type == Shape.POINT) {
				return hasCollided((Point) o2, (Line) o1);
			}
		}
		
		
		// Shape that does its own check agains...
		else if (o1.type == Shape.COMPOUND) {
			return o1.hasCollided(o2);
		}
		
		// Reached when the type pair has no branch above, for example two triangles, two polygons,
		// two lines or any pair with a point first, so such pairs never report contact.
		return null;
	}
	
	/**
	 * Expects 8 floats (four corners) and 6 floats (three corners). The rectangle contributes two
	 * edge directions, which for a rectangle are also the normals of the other edge pair. The
	 * triangle contributes the perpendicular (-dy, dx) of each edge, giving five axes in all.
	 */
	private static ResponseObject hasCollided(final Rectangle o1, final Triangle o2) {
		
		float[] rv = o1.vertices;
		float[] tv = o2.vertices;
		float[] axises = new float[] {
			rv[0] - rv[2],     rv[1] - rv[3]     , // Normal 1
		    rv[0] - rv[6],     rv[1] - rv[7]     , // Normal 2
		    -(tv[3] - tv[1]),  tv[2] - tv[0]     , // Normal 3
		    -(tv[5] - tv[3]),  tv[4] - tv[2]     , // Normal 4
		    -(tv[1] - tv[5]),  tv[0] - tv[4]       // Normal 5
		};
		
		return hasCollided(axises, rv, tv);
	}
	
	/**
	 * Opposite edges of a rectangle are parallel, so two edge directions per rectangle cover all
	 * of its edge normals, giving four axes.
	 */
	private static ResponseObject hasCollided(final Rectangle o1, final Rectangle o2) {
		
		float[] r1v = o1.vertices;
		float[] r2v = o2.vertices;
		float[] axises = new float[] {
			r1v[0] - r1v[2], r1v[1] - r1v[3],
		    r1v[0] - r1v[6], r1v[1] - r1v[7],
		    r2v[0] - r2v[2], r2v[1] - r2v[3],
		    r2v[0] - r2v[6], r2v[1] - r2v[7]
		};
		
		return hasCollided(axises, r1v, r2v);
	}
	
	/**
	 * With four corners, axises has 16 floats: the first 8 are the four edge vectors and the last
	 * 8 are corner-minus-centre vectors. The circle is then stood in for by two points per axis,
	 * and the rectangle corners and those points go through the separating-axis test.
	 */
	private static ResponseObject hasCollided(final Rectangle o1, final Circle o2) {
		
		// Rectange vertices
		float[] o1Vertices = o1.vertices;
		
		// Generate axises
		float axises[] = new float[o1.vertices.length*2];
		int midIndex = axises.length / 2;
		
		// Calc axises from the rectangle vertices
		int i;
		// For i from 0 to 5 each component is v[i] minus v[i+2], giving edges corner 0 to 1, 1 to
		// 2 and 2 to 3 as x,y pairs; the closing edge below uses the opposite sign.
		for (i=0; i < midIndex-2; i++) {
			axises[i] = o1Vertices[i] - o1Vertices[i+2];
		}
		// Calc axis from last vertex to first
		axises[midIndex-2] = o1Vertices[midIndex-2] - o1Vertices[0];
		axises[midIndex-1] = o1Vertices[midIndex-1] - o1Vertices[1];

		// Add the rest of axises from the vertices and circle position
		for (i=0; i < midIndex-1; i+=2) {
			// Each of these four axes runs from the circle centre to one corner.
			axises[midIndex+i]   = o1Vertices[i]   - o2.x;
			axises[midIndex+i+1] = o1Vertices[i+1] - o2.y;
		}
		
		// Generate point on circle perpendicular to the axis
		float o2Vertices[] = new float[axises.length*2];
		// Each axis yields two opposite circle points, the centre plus and minus radius times (sin
		// a, -cos a), where a is the axis angle, so o2Vertices holds 16 points.
		int index = 0;
		for (i=0; i < axises.length-1; i+=2) {
			float angle = VectorUtils.getAngle(axises[i], axises[i+1]);
			
			o2Vertices[index]   = o2.x + (float) (o2.radius * Math.sin(angle));
			o2Vertices[index+1] = o2.y - (float) (o2.radius * Math.cos(angle));
			
			o2Vertices[index+2] = o2.x - (float) (o2.radius * Math.sin(angle));
			o2Vertices[index+3] = o2.y + (float) (o2.radius * Math.cos(angle));

			index += 4;
		}
		
		// Do the polygon collision check.
		return hasCollided(axises, o1Vertices, o2Vertices);
	}
	
	/**
	 * Separating-axis test on two lists of x,y pairs; the axes need not be unit length. It returns
	 * null at the first axis whose projected intervals do not overlap. Otherwise it returns the
	 * axis with the smallest overlap and that overlap, after recording its inputs for debug
	 * drawing.
	 */
	private static ResponseObject hasCollided(float[] axises, float[] o1, float[] o2) {
		
		float MTD    = Float.MAX_VALUE;
		float[] MTDaxis = new float[2];
		
		// Loop through all the axises
		for (int i=0; i < axises.length; i+=2) {
			
			float axis_x = axises[i];
			float axis_y = axises[i+1];
			
			// Calculate |V2|^2
			float vsq = (axis_x*axis_x) + (axis_y*axis_y) ;
			
			// For interval 1
			float min1 = Float.MAX_VALUE;
			float max1 = -Float.MAX_VALUE;
			
			// For interval2
			float min2 = Float.MAX_VALUE;
			float max2 = -Float.MAX_VALUE;
			
			// Test against object 1
			float c = 0.0f;
			float proj_x = 0.0f;
			float proj_y = 0.0f;
			float dist = 0.0f;
			for(int n=0; n < o1.length; n+=2) {
				
				c = (o1[n] * axis_x) + (o1[n+1] * axis_y);
				c = c/vsq;
				
				// |P|(x, y)
				proj_x = c * axis_x;
				proj_y = c * axis_y;
				
				// Dividing by vsq and projecting cancel back to the plain dot product. With axis
				// (2,0) and point (3,1): dot 6, c 1.5, proj (3,0), dist 6. Intervals are therefore
				// scaled by the axis length, so overlaps on axes of different lengths are compared
				// in different units.
				dist = ((proj_x*axis_x)+(proj_y*axis_y));
				
				min1 = Math.min(min1, dist); 
				max1 = Math.max(max1, dist);
			}
			
			
			
			// Test against object 2
			for(int n=0; n < o2.length; n+=2) {
				
				c = (o2[n] * axis_x) + (o2[n+1] * axis_y);
				c = c/vsq;
				
				// |P|(x, y)
				proj_x = c * axis_x;
				proj_y = c * axis_y;
				
				dist = ((proj_x*axis_x)+(proj_y*axis_y));
				
				min2 = Math.min(min2, dist); 
				max2 = Math.max(max2, dist);
			}
	
			// A separating axis means no collision
			if (!((max1 >= min2) && (min1 <= max2))) {
				return null;
			}
	
			// Keep the axis with the smallest overlap, pointing away from object 2
			float sharedDist = Math.min(max1-min2, max2-min1);
			if (sharedDist < MTD) {
				MTD = sharedDist;
				MTDaxis[0] = -axises[i];
				MTDaxis[1] = -axises[i+1];
				
				// Example: interval 1 is [0,4] and interval 2 is [3,10]. The overlap is min(1,10)
				// = 1. Since 3 is not greater than 6, the negated axis is kept, pointing toward
				// smaller projections, where object 1 lies.
				float min1min2 = Math.abs(min1-min2);
				float max1max2 = Math.abs(max1-max2);
				if (min1min2 > max1max2) {
					MTDaxis[0] = axises[i];
					MTDaxis[1] = axises[i+1];
				}
			}
		}
		
		// Only reached when every axis overlaps. The arrays are kept by reference for draw, and
		// the same MTDaxis array goes into both the debug field and the response.
		shape1 = o1;
		shape2 = o2;
		CollisionChecker.axises = axises;
		respons = MTDaxis;
		circle1 = null;
		circle2 = null;
		
		return new ResponseObject(MTDaxis, MTD);
	}
	
	/**
	 * Touching circles, with distance equal to the radius sum, count as a hit. The push vector
	 * runs from o2's centre to o1's and is not normalized. For example, centres (0,0) r3 and (4,0)
	 * r2 give distance 4, vector (-4,0) and depth 1. Coincident centres give a zero vector and a
	 * depth equal to the radius sum.
	 */
	private static ResponseObject hasCollided(Circle o1, Circle o2) {
		
		float x1 = o1.x - o2.x;
		float y1 = o1.y - o2.y;
		float dist = (float) Math.sqrt((x1 * x1) + (y1 * y1));
		
		if (dist <= o1.radius + o2.radius) {
			
			shape1 = null;
			shape2 = null;
			axises = null;
			circle1 = o1;
			circle2 = o2;
			respons = null;
			
			float[] MTA = {o1.x - o2.x, o1.y - o2.y};
			return new ResponseObject(MTA, (o1.radius + o2.radius) - dist);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Only the three edge normals serve as axes, and the circle is stood in for by six points, two
	 * per normal.
	 */
	private static ResponseObject hasCollided(Triangle o1, Circle o2) {
		
		float[] ov = o1.vertices;
		float[] o1v = new float[] {
			-(ov[3] - ov[1]), ov[2] - ov[0],
			-(ov[5] - ov[3]), ov[4] - ov[2], 
			-(ov[1] - ov[5]), ov[0] - ov[4]
		};
		
		// Triangle contains 3 edges. Create two circle points for each edge normal
		float o2v[] = new float[12];
		float angle0 = VectorUtils.getAngle(o1v[0], o1v[1]); // Normal of edge from vertex 1 to vertex 2
		float angle1 = VectorUtils.getAngle(o1v[2], o1v[3]); // Normal of edge from vertex 2 to vertex 3
		float angle2 = VectorUtils.getAngle(o1v[4], o1v[5]); // Normal of edge from vertex 3 to vertex 1
		
		o2v[0]  = o2.x + (float) (o2.radius * Math.sin(angle0));
		o2v[1]  = o2.y - (float) (o2.radius * Math.cos(angle0));
		o2v[2]  = o2.x - (float) (o2.radius * Math.sin(angle0));
		o2v[3]  = o2.y + (float) (o2.radius * Math.cos(angle0));
		
		o2v[4]  = o2.x + (float) (o2.radius * Math.sin(angle1));
		o2v[5]  = o2.y - (float) (o2.radius * Math.cos(angle1));
		o2v[6]  = o2.x - (float) (o2.radius * Math.sin(angle1));
		o2v[7]  = o2.y + (float) (o2.radius * Math.cos(angle1));
		
		o2v[8]  = o2.x + (float) (o2.radius * Math.sin(angle2));
		o2v[9]  = o2.y - (float) (o2.radius * Math.cos(angle2));
		o2v[10] = o2.x - (float) (o2.radius * Math.sin(angle2));
		o2v[11] = o2.y + (float) (o2.radius * Math.cos(angle2));
		
		return hasCollided(o1v, ov, o2v);
	}
	
	/**
	 * Builds one normal (-dy, dx) per edge, including the closing edge, and two circle points per
	 * normal. With 3 vertices (6 floats), the loop runs for i = 0 and 2, giving edges 0-1 and 1-2.
	 * The closing lines add edge 2-0, and o2v gets 12 floats.
	 */
	private static ResponseObject hasCollided(Polygon o1, Circle o2) {
		
		float[] ov = o1.vertices;
		float[] o1v = new float[ov.length];
		
		// Create axises from polygon
		int i = 0;
		for (i=0; i < ov.length-3; i+=2) {
			o1v[i]   = -(ov[i+3] - ov[i+1]);
			o1v[i+1] = ov[i+2] - ov[i];
		}
		// Set the last axis, between the first, and the last vertices
		o1v[ov.length-2] = -(ov[1]-ov[ov.length-1]);
		o1v[ov.length-1] = ov[0]-ov[ov.length-2];
		
		// Calculate circle vertices
		float o2v[] = new float[ov.length * 2];
		int index = 0;
		for (i=0; i < o1v.length; i+=2) {
			float angle = VectorUtils.getAngle(o1v[i], o1v[i+1]);
			
			o2v[index]   = o2.x + (float) (o2.radius * Math.sin(angle));
			o2v[index+1] = o2.y - (float) (o2.radius * Math.cos(angle));
			
			o2v[index+2] = o2.x - (float) (o2.radius * Math.sin(angle));
			o2v[index+3] = o2.y + (float) (o2.radius * Math.cos(angle));

			index += 4;
		}
		
		return hasCollided(o1v, ov, o2v);
	}

	/**
	 * The axes are the polygon's edge normals followed by the rectangle's two edge directions, so
	 * o1v has pv.length + 4 floats.
	 */
	private static ResponseObject hasCollided(Polygon o1, Rectangle o2) {
		
		// Create new set of vertices one for each vertice in o1 (poly) plus 4 for the rectangle 
		float[] pv = o1.vertices;
		float o1v[] = new float[pv.length + 4];
		
		// Create axises from polygon
		int i = 0;
		for (i=0; i < pv.length-3; i+=2) {
			o1v[i]   = -(pv[i+3] - pv[i+1]);
			o1v[i+1] = pv[i+2] - pv[i];
		}
		// Set the last axis, between the first, and the last vertices
		o1v[pv.length-2] = -(pv[1]-pv[pv.length-1]);
		o1v[pv.length-1] = pv[0]-pv[pv.length-2];
		
		// Axises from rect
		float[] rv = o2.vertices;
		o1v[pv.length]   = rv[0] - rv[2];
		o1v[pv.length+1] = rv[1] - rv[3];
		o1v[pv.length+2] = rv[0] - rv[6];
		o1v[pv.length+3] = rv[1] - rv[7];
		
		return hasCollided(o1v, pv, rv);
	}
	
	/**
	 * The axes are the polygon's edge normals followed by the triangle's three edge normals, so
	 * o1v has pv.length + 6 floats.
	 */
	private static ResponseObject hasCollided(Polygon o1, Triangle o2) {
		
		float[] pv = o1.vertices;
		float o1v[] = new float[pv.length + 6];
		
		// Create axises from polygon
		int i = 0;
		for (i=0; i < pv.length-3; i+=2) {
			o1v[i]   = -(pv[i+3] - pv[i+1]);
			o1v[i+1] = pv[i+2] - pv[i];
		}
		// Set the last axis, between the first, and the last vertices
		o1v[pv.length-2] = -(pv[1]-pv[pv.length-1]);
		o1v[pv.length-1] = pv[0]-pv[pv.length-2];
		
		// Axises from triangle
		float[] tv = o2.vertices;
		o1v[pv.length]   = -(tv[3] - tv[1]);
		o1v[pv.length+1] = tv[2] - tv[0];
		o1v[pv.length+2] = -(tv[5] - tv[3]);
		o1v[pv.length+3] = tv[4] - tv[2];
		o1v[pv.length+4] = -(tv[1] - tv[5]);
		o1v[pv.length+5] = tv[0] - tv[4];
		
		return hasCollided(o1v, pv, tv);
	}
	
	/**
	 * Reports contact only when the segment strictly crosses one of the four edges. A segment
	 * lying wholly inside the rectangle, or only touching an edge or corner, gives null. The first
	 * crossing edge is kept in line for drawing; vertices is allocated per call, so the stored
	 * array is not reused later.
	 */
	private static ResponseObject hasCollided(Line o1, Rectangle o2) {
		
		float[] vertices = new float[4];
		
		// Check first edge. Vertice 1 to 2
		vertices[0] = o2.vertices[0];
		vertices[1] = o2.vertices[1];
		vertices[2] = o2.vertices[2];
		vertices[3] = o2.vertices[3];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		// Check second edge. Vertice 2 to 3
		vertices[0] = o2.vertices[2];
		vertices[1] = o2.vertices[3];
		vertices[2] = o2.vertices[4];
		vertices[3] = o2.vertices[5];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		// Check third edge. Vertice 3 to 4
		vertices[0] = o2.vertices[4];
		vertices[1] = o2.vertices[5];
		vertices[2] = o2.vertices[6];
		vertices[3] = o2.vertices[7];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		// Check forth edge. Vertice 4 to 1
		vertices[0] = o2.vertices[6];
		vertices[1] = o2.vertices[7];
		vertices[2] = o2.vertices[0];
		vertices[3] = o2.vertices[1];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		return null;
	}
	
	/**
	 * Same edge-by-edge crossing scheme over the triangle's three edges, ending with the edge from
	 * the last corner back to the first.
	 */
	private static ResponseObject hasCollided(Line o1, Triangle o2) {
		
		float[] vertices = new float[4];
		
		// Check first edge. Vertice 1 to 2
		vertices[0] = o2.vertices[0];
		vertices[1] = o2.vertices[1];
		vertices[2] = o2.vertices[2];
		vertices[3] = o2.vertices[3];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		// Check second edge. Vertice 2 to 3
		vertices[0] = o2.vertices[2];
		vertices[1] = o2.vertices[3];
		vertices[2] = o2.vertices[4];
		vertices[3] = o2.vertices[5];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		// Check third edge. Vertice 3 to 1
		vertices[0] = o2.vertices[4];
		vertices[1] = o2.vertices[5];
		vertices[2] = o2.vertices[0];
		vertices[3] = o2.vertices[1];
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		return null;
	}
	
	private static ResponseObject hasCollided(Line o1, Polygon o2) {
		
		float vertices[] = new float[4];
		float ov[] = o2.vertices;
		
		int i = 0;
		// Tests each consecutive vertex pair and then the closing edge from the last vertex to the
		// first. vertices is refilled on each pass, so the array stored in line holds the edge
		// that was hit.
		for (i = 0; i < ov.length-2; i+=2) {
			vertices[0]   = ov[i];
			vertices[1] = ov[i+1];
			vertices[2]   = ov[i+2];
			vertices[3] = ov[i+3];
			
			if (doesLineIntersect(o1.vertices, vertices)) {
				line = vertices;
				return defaultResponse;
			}
		}
		
		vertices[0]   = ov[ov.length - 2];
		vertices[1] = ov[ov.length - 1];
		vertices[2]   = ov[0];
		vertices[3] = ov[1];
		
		if (doesLineIntersect(o1.vertices, vertices)) {
			line = vertices;
			return defaultResponse;
		}
		
		return null;
	}
	
	/**
	 * Clamps the projection of the circle centre onto the segment to find the closest point, then
	 * compares that distance with the radius. Example: segment (0,0)-(10,0) and circle at (4,3)
	 * with r5 give x = 4, closest (4,0) and distance 3 < 5, a hit with vector (0,10). The vector
	 * is the segment's perpendicular, not scaled, and the depth is reported as 0.
	 */
	private static ResponseObject hasCollided(Line o1, Circle o2) {
		
		float[] ov = o1.vertices;

		// Find the axis
		float[] axis = new float[] {ov[2] - ov[0], ov[3] - ov[1]};   // AB
		float[] pt = new float[] {o2.x - ov[0], o2.y - ov[1]};       // AO
		float length_axis = (float) Math.sqrt(axis[0]*axis[0] + axis[1]*axis[1]);
		// x is the signed length of AO projected onto AB: at most 0 means before A, at least the
		// length means beyond B. A zero-length segment makes x NaN, so the else branch runs, the
		// distance is NaN and the result is null.
		float x = axis[0] / length_axis * pt[0] + axis[1] / length_axis * pt[1];
		float[] closest = new float[2];
		
		if (x <= 0) {
			closest[0] = ov[0];
			closest[1] = ov[1];
		} else if (x >= length_axis) {
			closest[0] = ov[2];
			closest[1] = ov[3];
		} else {
			closest[0] = (axis[0] * x) / length_axis;
			closest[1] = (axis[1] * x) / length_axis;
			
			closest[0] = ov[0] + closest[0];
			closest[1] = ov[1] + closest[1];
		}
		
		float diffX = o2.x - closest[0];
		float diffY = o2.y - closest[1];
		float distance = (float) Math.sqrt((diffX*diffX) + (diffY*diffY));
		
		// Strict comparison: a circle that is exactly tangent to the segment does not count.
		if (distance < o2.radius) {
			
			line = ov;
			float[] MTD = new float[] {
				-(line[3]-line[1]), line[2]-line[0]
			};
			
			return new ResponseObject(MTD, 0);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Strict comparison: a point exactly on the rim is outside.
	 */
	private static ResponseObject hasCollided(Point o1, Circle o2) {
		float diffX = o2.x - o1.x;
		float diffY = o2.y - o1.y;
		float dist = (float) Math.sqrt((diffX * diffX) + (diffY * diffY));
		
		return (dist < o2.radius) ? new ResponseObject() : null;
	}
	
	/**
	 * Tests the infinite line through the two vertices with exact float equality, so points beyond
	 * the segment's ends also match whenever the equation gives exactly 0.
	 */
	private static ResponseObject hasCollided(Point o1, Line o2) {
		
		float x1 = o2.vertices[0];
		float y1 = o2.vertices[1];
		float x2 = o2.vertices[2];
		float y2 = o2.vertices[3];
		float A = -(y2 - y1);
		float B = (x2 - x1);
		float C = -(A*x1 + B*y1);
		
		return (o1.x*A + o1.y*B + C) == 0 ? new ResponseObject() : null;
	}
	
	private static ResponseObject hasCollided(Point o1, Rectangle o2) {
		return hasCollided(o1, o2.vertices);
	}
	
	private static ResponseObject hasCollided(Point o1, Polygon o2) {
		return hasCollided(o1, o2.vertices);
	}
	
	private static ResponseObject hasCollided(Point o1, Triangle o2) {
		return hasCollided(o1, o2.vertices);
	}
	
	/**
	 * Walks the edges backwards, from vertex 0 to the last vertex and on down to the edge from
	 * vertex 1 to vertex 0, and requires the point strictly left of each. For a convex shape in a
	 * y-up frame, that means inside only when vertices run clockwise. For the square
	 * (0,0),(0,1),(1,1),(1,0), point (0.5,0.5) scores 0.5 on every edge; a point on an edge scores
	 * 0 and is rejected.
	 */
	private static ResponseObject hasCollided(Point o1, float[] vertices) {
		float a = vertices[0];
		float b = vertices[1];
		
		for (int n=vertices.length-2; n >= 0; n-=2) {
			float c = vertices[n];
			float d = vertices[n+1];
			if (!pointLeftOfSegment(o1.x, o1.y, a, b, c, d)) {
				return null;
			}
			
			a = c;
			b = d;
		}
		
		return new ResponseObject();
	}
	
	/**
	 * The value is the cross product of (x2-x1, y2-y1) with (x0-x1, y0-y1), and positive means
	 * left of the direction from point 1 to point 2 in a y-up frame. For example, segment (0,0) to
	 * (1,0) with point (0,1) gives 1.
	 */
	private static boolean pointLeftOfSegment(float x0, float y0, float x1, float y1, float x2, float y2) {
		float A = -(y2 - y1);
		float B = (x2 - x1);
		float C = -(A*x1 + B*y1);
		
		return (A*x0 + B*y0 + C) > 0;
	}
	
	/**
	 * uA is the crossing parameter along line1 and uB along line2, and both must lie strictly
	 * between 0 and 1, so meeting at an end point does not count. Parallel or collinear segments
	 * make the denominator 0, so uA is infinite or NaN and the result is false. Example:
	 * (0,0)-(2,2) against (0,2)-(2,0) gives -4/-8, so uA and uB are both 0.5 and the result is
	 * true.
	 */
	private static boolean doesLineIntersect(float[] line1, float[] line2) {
		float uANumerator = (( line2[2] - line2[0] ) * ( line1[1] - line2[1] ) - ( line2[3] - line2[1] ) * ( line1[0] - line2[0] ));
		float uADominator = ((  line2[3] - line2[1] ) * ( line1[2] - line1[0] ) - ( line2[2] - line2[0] ) * ( line1[3] - line1[1] ));
		float uA = uANumerator / uADominator;
		
		if (uA > 0 && uA < 1) {
			float uBNumerator = ( ( line1[2] - line1[0] ) * ( line1[1] - line2[1] ) - ( line1[3] - line1[1] ) * ( line1[0] - line2[0] ) );
			float uBDominator = ( ( line2[3] - line2[1] ) * ( line1[2] - line1[0] ) - ( line2[2] - line2[0] ) * ( line1[3] - line1[1] ) );
			float uB = uBNumerator / uBDominator;
			
			if (uB > 0 && uB < 1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Bounds are compared with top greater than bottom, a y-up frame. The comparisons are strict,
	 * so boxes that only share an edge count as apart and the detailed test is skipped.
	 */
	private static boolean boxOverlap(Shape o1, Shape o2) {
		
		RectF o1Bounds = o1.getBounds();
		RectF o2Bounds = o2.getBounds();
		
		// We will make an other collision test if no boundaries has been set.
		if (o1Bounds == null || o2Bounds == null) {
			return true;
		}
		
		boolean boxOverlap = (o1Bounds.left < o2Bounds.right && 
				o2Bounds.left < o1Bounds.right && 
				o1Bounds.top > o2Bounds.bottom && 
				o2Bounds.top > o1Bounds.bottom);

		return boxOverlap;
	}
	
	/**
	 * Builds three stroke paints on each call: blue for the first shape, white for the second, and
	 * yellow for the push vector and the hit line.
	 */
	@Override
	public void draw(Canvas c) {
		Paint p1 = new Paint();
		p1.setStyle(Paint.Style.STROKE);
		p1.setColor(Color.BLUE);
		p1.setStrokeWidth(2);
		p1.setTextSize(20);
		
		Paint p2 = new Paint();
		p2.setStyle(Paint.Style.STROKE);
		p2.setColor(Color.WHITE);
		p2.setStrokeWidth(2);
		p2.setTextSize(20);
		
		Paint pR = new Paint();
		pR.setStyle(Paint.Style.STROKE);
		pR.setColor(Color.YELLOW);
		pR.setStrokeWidth(2);
		pR.setTextSize(20);
		
		draw(c, p1, p2, pR);
		
	}
	
	/**
	 * Shape outlines, circles and the hit line are drawn with y flipped as offsetY minus y, and
	 * each outline is closed from its last vertex back to the first. Axis and push vectors start
	 * at (offsetX, offsetY/2) and add their y without flipping.
	 */
	private void draw(Canvas c, Paint p1, Paint p2, Paint pR) {
		if (shape1 != null) {
			int i = 0;
			for (i = 0; i < shape1.length - 2; i+=2) {
				c.drawLine(shape1[i], offsetY - shape1[i+1], shape1[i+2], offsetY - shape1[i+3], p1);
			}
			c.drawLine(shape1[shape1.length - 2], offsetY - shape1[shape1.length - 1], shape1[0], offsetY - shape1[1], p1);
		}
		
		if (shape2 != null) {
			int i = 0;
			for (i = 0; i < shape2.length - 2; i+=2) {
				c.drawLine(shape2[i], offsetY - shape2[i+1], shape2[i+2], offsetY - shape2[i+3], p2);
			}
			c.drawLine(shape2[shape2.length - 2], offsetY - shape2[shape2.length - 1], shape2[0], offsetY - shape2[1], p2);
		}
			
		if (axises != null) {
			for (int i = 0; i < axises.length; i+=2) {
				c.drawLine(offsetX , offsetY/2, offsetX + axises[i], offsetY/2 + axises[i+1], p1);
			}
		}
		
		if (circle1 != null) {
			c.drawCircle(circle1.x, offsetY - circle1.y, circle1.radius, p1);
		}
		
		if (circle2 != null) {
			c.drawCircle(circle2.x, offsetY - circle2.y, circle2.radius, p2);
		}
			
		if (respons != null) {
			c.drawLine(offsetX , offsetY/2, offsetX + respons[0], offsetY/2 + respons[1], pR);
		}
		
		if (line != null) {
			c.drawLine(line[0] , offsetY - line[1], line[2], offsetY - line[3], pR);
		}
	}

}
