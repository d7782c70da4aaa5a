/*
 * Draws debug overlays, such as collision shapes, quadtree candidate links and tank touch areas,
 * onto an Android Bitmap through a Canvas, then shows that bitmap as one textured GL quad.
 * Overlays are VisualDebug objects held in a list; each show method wraps a Renderable source in
 * an overlay and adds it, and removeAll drops them all. On each render the bitmap is cleared,
 * every overlay draws into it under the list lock, and the result is uploaded to the texture. init
 * must run first, since it creates the bitmap, canvas and texture that render, getCanvas and
 * destroy rely on.
 */
package se.evtaro.tanks.entities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.opengl.GLU;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.collision.Circle;
import se.evtaro.tanks.collision.CompoundShape;
import se.evtaro.tanks.collision.Line;
import se.evtaro.tanks.collision.Polygon;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.collision.Triangle;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.VisualDebug;
import se.evtaro.tanks.util.Log;
import se.evtaro.tanks.util.QuadTree;

public class VisualDebuggerSurface extends Entity implements Renderable {

	private RenderItem mRenderItem;
	private float mHeight;
	private float mScreenHeight;
	private Bitmap mBitmap;
	private Canvas mCanvas;
	/**
	 * Guarded by synchronizing on the list itself; add, removeAll and the drawing loop in render
	 * all take that same lock.
	 */
	private LinkedList< VisualDebug > mList = new LinkedList< VisualDebug >();

	@Override
	public void destroy() {
		mRenderItem = null;
		mBitmap.recycle();
	}

	@Override
	public RectF getBounds() {
		return null;
	}

	@Override
	public void init(GL10 gl, int w, int h, int rwidth, int rheight) {
		mRenderItem = new RenderItem();
		// The bitmap and texture are 1024 by 512 whatever the screen size; the real width and
		// height arrive as rwidth and rheight.
		mRenderItem.init( gl, 1024, 512, w, h );
	}

	public Canvas getCanvas() {
		return mCanvas;
	}

	@Override
	public void process(long nanoSeconds) {

	}

	@Override
	public void render(GL10 gl) {
		if ( mRenderItem != null ) {
			mRenderItem.render( gl, 0f, 0f  );
		}
	}
	
	public void add( VisualDebug e ) {
		synchronized( mList ) {
			mList.add( e );
		}
	}
	
	public void removeAll() {
		synchronized( mList ) {
			mList.clear();
		}
	}

	@Override
	public int getRank() {
		return 9;
	}

	private class RenderItem {
		private FloatBuffer mVertBuffer;	
		private FloatBuffer mTexBuffer;
		private ShortBuffer mIndices;
		private int mTextureName;

		public void init(GL10 gl, int w, int h, int rwidth, int rheight) {
			int[] textures = new int[1];
			gl.glGenTextures( 1, textures, 0);
			mTextureName = textures[ 0 ];
			gl.glEnable(GL10.GL_TEXTURE_2D);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
			// With MODULATE and the white color set in render, the bitmap's colors reach the quad
			// unchanged.
			gl.glTexEnvf( GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
			
			mHeight = h;
			mScreenHeight = rheight;
			// ARGB_4444 keeps an alpha channel, so pixels cleared to 0 have zero alpha.
			mBitmap = Bitmap.createBitmap( w, h, Bitmap.Config.ARGB_4444 );
			mCanvas = new Canvas( mBitmap );
			// Flip the canvas vertically so it matches the GL coordinate system
			Matrix matrix = new Matrix();
			// mHeight + (rheight - mHeight) is just rheight; translating by -rheight and then
			// scaling y by -1 maps canvas y to rheight - y. drawShape already passes h - y, so
			// with rheight 480 a world y of 100 arrives as 380 and lands on row 100.
			matrix.postTranslate( 0, -( mHeight + ( rheight - mHeight ) ) );
			matrix.postScale( 1, -1 );
			mCanvas.setMatrix( matrix );
			
			// Defines the texture image at the bitmap's size; render replaces its contents each
			// frame.
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
			
			int error = gl.glGetError();
			if ( error != GL10.GL_NO_ERROR ) {
				Log.e( "GLError: " + GLU.gluErrorString( error ) );
			}
			
			// Room for 24 floats, 16 floats and 6 shorts; the quad needs 4 vertices of 3 floats, 4
			// texture pairs and 2 triangles of 3 indices.
			mVertBuffer = ByteBuffer.allocateDirect(( 3 * 4 * 2 ) * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
			mTexBuffer = ByteBuffer.allocateDirect( (2 * 4 * 2 ) * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();
			mIndices = ByteBuffer.allocateDirect( 6 * 2 ).order( ByteOrder.nativeOrder() ).asShortBuffer();

			mVertBuffer.put( new float[] {
					0f, h, 0f,
					w, h, 0f,
					0f, 0f, 0f,
					w, 0f, 0f,
				}
			);

			// Six pairs are written, but the indices reach only vertices 0 to 3, so only the first
			// four pairs map the quad's corners to the texture's corners.
			mTexBuffer.put( new float[] {
				0f, 1f,
				1f, 1f,
				0f, 0f,
				1f, 0f,
				0f, 1f,
				1f, 1f,
				}
			);

			// Two triangles sharing the edge from vertex 1 to vertex 2 cover the quad: 0 top-left,
			// 1 top-right, 2 bottom-left, 3 bottom-right.
			mIndices.put( new short[] { 0, 1, 2, 1, 2, 3, } );

			mVertBuffer.position( 0 );
			mTexBuffer.position( 0 );
			mIndices.position( 0 );
		}

		public void render( GL10 gl, float x, float y ) {
			if ( mTextureName != -1 ) {
				gl.glPushMatrix();
				
				// Clearing to 0 wipes the previous frame's overlays before every VisualDebug
				// redraws them under the list lock.
				mBitmap.eraseColor( 0 );
				synchronized( mList ) {
					for( VisualDebug vd : mList ) {
						vd.draw( mCanvas );
					}
				}

				gl.glColor4f( 1.0f, 1.0f, 1.0f, 1.0f );
				
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureName);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap, 0);
				gl.glVertexPointer( 3, GL10.GL_FLOAT, 0, mVertBuffer );
				gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, mTexBuffer );
				gl.glTranslatef( x, y, 0.0f );
				gl.glDrawElements( GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndices );
				gl.glPopMatrix();
			}
		}
	}

	private class Scale implements VisualDebug {

		@Override
		public void draw(Canvas canvas) {
			Paint p = new Paint();
			p.setTextSize(15);
			p.setColor(Color.BLUE);

			// Labels every 20 units up to mHeight, which is 512 after init.
			for(int i = 0; i < mHeight; i+=20 ) {
				canvas.drawText( String.valueOf( i ), 100, i, p );
			}
		}
	}

	private class LocalTankTouch implements VisualDebug {

		private Paint mPaint;
		private Iterable< Renderable > mList;
		private Shapes mShapes;

		public LocalTankTouch( Iterable< Renderable > list ) {
			mList = list;
			mPaint = new Paint();
			mPaint.setStyle( Paint.Style.STROKE );
			mPaint.setColor( Color.RED );
			mPaint.setStrokeWidth( 1 );
			// Used only for its drawShape helper; its null list is never iterated here.
			mShapes = new Shapes( null );
		}

		@Override
		public void draw(Canvas canvas) {
			for( Renderable r : mList ) {
				if ( r instanceof LocalTank ) {
					LocalTank t = ( LocalTank )r;
					// A fresh circle on each draw shows the tank's touch radius around its current
					// position, next to its touch shape.
					Circle c = new Circle();
					c.radius = t.getTouchRadius();
					c.setPosition( t.mX, t.mY );
					mShapes.drawShape( t.getTouchShape(), canvas, mPaint );
					mShapes.drawShape( c, canvas, mPaint );
				}
			}

		}

	}

	private class Candidates implements VisualDebug {
		private QuadTree mTree;
		private Iterable< Renderable > mList;
		private Paint mPaint;

		public Candidates( QuadTree tree, Iterable< Renderable > list ) {
			mTree = tree;
			mList = list;
			mPaint = new Paint();
			mPaint.setStyle( Paint.Style.STROKE );
			mPaint.setColor( Color.YELLOW );
			mPaint.setStrokeWidth( 1 );
		}

		@Override
		public void draw(Canvas canvas) {
			Paint p = mPaint;
			float h = mScreenHeight;

			for( Renderable r : mList ) {
				RectF rb = r.getBounds();
				if ( rb != null ) {
					// Draws one line from this entity's box center to each quadtree candidate's
					// box center; entities without bounds are skipped.
					Set< Entity > cs = mTree.findCandidates( ( Entity )r );
					for ( Entity c : cs ) {
						RectF cb = c.getBounds();
						// The y value reduces to h minus the box's vertical center: top 100 and
						// bottom 60 give 100 - 20 = 80.
						canvas.drawLine( rb.centerX(), h - ( rb.top - ( rb.top - rb.bottom ) / 2 ),
							cb.centerX(), h - ( cb.top - ( cb.top - cb.bottom ) / 2 ), p );
					}
				}
			}
		}
	}

	public void showCandidates( QuadTree tree, Iterable< Renderable > list ) {
		Candidates c = new Candidates( tree, list );
		add( c );
	}

	public void showShapes( Iterable< Renderable > list ) {
		Shapes s = new Shapes( list );
		add( s );
	}

	public void showLocalTankTouch( Iterable< Renderable > list ) {
		LocalTankTouch lt = new LocalTankTouch( list );
		add( lt );
	}

	private class Shapes implements VisualDebug {
		private Iterable< Renderable > mList;
		private Paint mPaint;

		public Shapes ( Iterable< Renderable > list ) {
			mList = list;
			mPaint = new Paint();
			mPaint.setStyle( Paint.Style.STROKE );
			mPaint.setColor( Color.YELLOW );
			mPaint.setStrokeWidth( 1 );
		}

		@Override
		public void draw(Canvas canvas) {

			for( Renderable r : mList ) {
				Shape s = r.getShape();
				if ( s != null ) {
					if( s.type == Shape.COMPOUND ) {
						// Compound shapes are expanded only one level. A nested compound reaches
						// drawShape, which draws nothing for it.
						List< Shape > list = ((CompoundShape)s).getShapes();
						for( Shape s2 : list ) {
							drawShape( s2, canvas, mPaint );
						}
					} else {
						drawShape( s, canvas, mPaint );
					}
				}
				
				// Projectiles also show their trajectory rectangle, drawn separately from their
				// shape.
				if( r instanceof Projectile ) {
					Rectangle ts = ((Projectile)r).getTrajectory();
					drawShape( ts, canvas, mPaint );
				}

			}

		}

		// Shape types: 1 rectangle, 2 circle, 3 triangle, 5 polygon, 6 line
		protected void drawShape( Shape s, Canvas canvas, Paint p ) {
			// Each y is mirrored as h - y, and the canvas matrix mirrors it again, so world y
			// lands on bitmap row y. Types not handled below draw nothing.
			float h = mScreenHeight;
			if ( s.type == Shape.CIRCLE ) {
				Circle c = ( Circle )s;
				canvas.drawCircle( c.x, h - c.y, c.radius, p );
			} else if ( s.type == Shape.RECTANGLE ) {
				Rectangle rct = ( Rectangle )s;
				// The four corners sit in order in vertices 0 to 7; four lines trace them and
				// close the loop.
				canvas.drawLine( rct.vertices[ 0 ], h - rct.vertices[ 1 ], rct.vertices[ 2 ], h - rct.vertices[ 3 ], p );
				canvas.drawLine( rct.vertices[ 2 ], h - rct.vertices[ 3 ], rct.vertices[ 4 ], h - rct.vertices[ 5 ], p );
				canvas.drawLine( rct.vertices[ 4 ], h - rct.vertices[ 5 ], rct.vertices[ 6 ], h - rct.vertices[ 7 ], p );
				canvas.drawLine( rct.vertices[ 6 ], h - rct.vertices[ 7 ], rct.vertices[ 0 ], h - rct.vertices[ 1 ], p );
			} else if ( s.type == Shape.TRIANGLE ) {
				Triangle tri = ( Triangle )s;
				canvas.drawLine( tri.vertices[ 0 ], h - tri.vertices[ 1 ], tri.vertices[ 2 ], h - tri.vertices[ 3 ], p );
				canvas.drawLine( tri.vertices[ 2 ], h - tri.vertices[ 3 ], tri.vertices[ 4 ], h - tri.vertices[ 5 ], p );
				canvas.drawLine( tri.vertices[ 4 ], h - tri.vertices[ 5 ], tri.vertices[ 0 ], h - tri.vertices[ 1 ], p );
			} else if ( s.type == Shape.POLYGON ) {
				Polygon pol = ( Polygon )s;
				// Vertices are flat x,y pairs; each edge joins one pair to the next, and the last
				// pair closes back to the first. With 6 values, i=0 draws 0 to 1, i=2 draws 1 to
				// 2, and i=4 equals the length minus 2, so it draws 2 back to 0.
				for( int i = 0; i < pol.vertices.length; i+=2 ) {
					if( i == pol.vertices.length - 2 ) {
						canvas.drawLine( pol.vertices[ i ], h - pol.vertices[ i + 1 ], pol.vertices[ 0 ], h - pol.vertices[ 1 ], p );
					} else {
						canvas.drawLine( pol.vertices[ i ], h - pol.vertices[ i + 1 ], pol.vertices[ i + 2 ], h - pol.vertices[ i + 3 ], p );
					}
				}
			} else if ( s.type == Shape.LINE ) {
				Line line = ( Line )s;
				canvas.drawLine( line.vertices[ 0 ], h - line.vertices[ 1 ], line.vertices[ 2 ], h - line.vertices[ 3 ], p );
			}

		}
	}

}
