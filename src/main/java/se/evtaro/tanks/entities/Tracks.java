/*
 * Keeps a fixed pool of 30 track marks, reuses them in round-robin order, draws them with one
 * shared texture, and fades each one out after a delay. addNewTrack places the next mark in the
 * ring. process advances the fade of visible marks using one time stamp per call. render draws
 * every mark whose alpha is still above zero. init must run before render, because it creates the
 * RenderItem that render draws with.
 */
package se.evtaro.tanks.entities;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class Tracks extends Entity implements Renderable {

	/**
	 * Slot that addNewTrack overwrites next; it cycles from 0 to 29, so once all 30 are placed the
	 * oldest mark is reused.
	 */
	private int mNextAvailableTrack = 0;
	private ArrayList< Track > mTracks;
	private RenderItem mItem;
	/**
	 * Read once per process call and shared by every Track, so all marks in one frame compare
	 * against the same instant.
	 */
	private long mCurrentNanoTime;
	private static final int sNbrOfTracks = 30;
	
	public Tracks( World world, float x, float y, float z ) {
		mWorld = world;
		mX = x;
		mY = y;
		mZ = z;
		mIsMapObject = false;
		// All slots are created up front with alpha 0, so they stay hidden until addNewTrack
		// places them.
		mTracks = new ArrayList< Track >( sNbrOfTracks );
		for( int i = 0; i<sNbrOfTracks; ++i ) {
			mTracks.add( new Track( x, y ) );
		}
		mWorld.addObject( this );
	}
	
	public void addNewTrack( float x, float y, float angle ) {
		mTracks.get( mNextAvailableTrack ).newPosition( x, y, angle );
		++mNextAvailableTrack;
		// Wraps the ring: after slot 29 is written the index reaches 30 and goes back to 0.
		if( mNextAvailableTrack == sNbrOfTracks ) {
			mNextAvailableTrack = 0;
		}
	}
	
	@Override
	public void init(GL10 gl, int width, int height, int rwidth, int rheight) {
		Texture t = TextureUtil.loadBitmap( gl, R.drawable.tracks2 );
		if ( t.loaded ) {
			mItem = new RenderItem( t );
			mItem.init( gl, width, height );
		}
		mShape = null;
	}

	@Override
	public void destroy() {

	}

	@Override
	public int getRank() {
		return 2;
	}

	@Override
	public void process(long nanoSeconds) {
		mCurrentNanoTime = System.nanoTime();
		for( Track t : mTracks ) {
			if( t.shouldRender() ) {
				t.process();
			}
		}
	}

	@Override
	public void render(GL10 gl) {
		for( Track t : mTracks ) {
			if( t.shouldRender() ) {
				mItem.render( gl, t.getX(), t.getY(), t.getAngle(), t.getAlpha() );
			}
		}
	}

	class Track {
		private float mAngle;
		private float mX;
		private float mY;
		private float mAlpha;
		private long mStartFadingTime;
		private static final long TIME_TO_FADE = 1000000000L * 3;

		public Track( float x, float y ) {
			mX = x;
			mY = y;
			mAlpha = 0;
		}

		public void newPosition( float x, float y, float angle ) {
			mX = x;
			mY = y;
			mAngle = angle;
			mAlpha = 1.0f;
			// Fading begins three seconds after placement; until then alpha stays at 1.
			mStartFadingTime = System.nanoTime() + TIME_TO_FADE;
		}

		public float getX() {
			return mX;
		}

		public float getY() {
			return mY;
		}

		public float getAlpha() {
			return mAlpha;
		}

		public float getAngle() {
			return mAngle;
		}

		public boolean shouldRender() {
			return mAlpha > 0.0f;
		}

		public void process() {
			if( mCurrentNanoTime > mStartFadingTime  ) {
				// The fade is per call, not per unit of time: from 1.0 it takes about 100 process
				// calls to reach zero, after which shouldRender stops both processing and drawing
				// the mark.
				mAlpha -= 0.01f;
			}
		}
	}

}
