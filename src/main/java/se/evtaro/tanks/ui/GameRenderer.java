package se.evtaro.tanks.ui;

import android.opengl.GLSurfaceView;

import java.util.Iterator;
import java.util.LinkedList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.game.Game;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.util.Fpser;
import se.evtaro.tanks.util.GameLock;
import se.evtaro.tanks.util.TextureUtil;

/**
 * Renderer for the opengl framework.
 * Keeps a own list of renderables that are rendered.
 * Whenever a renderable is added it will also be added too this list.
 */
public class GameRenderer implements GLSurfaceView.Renderer{
	/**
	 * Index is the render rank. getRank() must return 0 to 10, or the array access throws.
	 */
	private LinkedList<Renderable> [] mRenderables;
	private GameLock mLock;
	private LinkedList<Renderable> mToAdd;
	private Game.ReadinessReporter mReporter;
	private boolean mReady;
	private Iterable<Renderable> mIterator;
	private boolean mEmpty = true;
	private Fpser mFps;
	private int mWidth, mHeight, mRealWidth, mRealHeight;

	public GameRenderer(GameLock lock, Game.ReadinessReporter reporter){
		mReporter = reporter;
		mLock = lock;
		mFps = new Fpser();
		mFps.setStatisticName("Renderer");
		mToAdd = new LinkedList<Renderable>();

		// One list per render rank
		mRenderables = new LinkedList [11];
		for(int i = 0; i<mRenderables.length; i++)
			mRenderables[i] = new LinkedList<Renderable>();
		mIterator = new RenderableIterator<Renderable>(mRenderables);

	}

	/**
	 * Objects are only queued here and get initialised on the GL thread in the next onDrawFrame,
	 * because init needs the GL context. The signal wakes a frame waiting in onDrawFrame.
	 */
	public void addObject(Renderable o){
		try{
			mLock.lock.lock();
			mEmpty = false;
			mToAdd.add(o);
			mLock.condition.signal();
		}finally{
			mLock.lock.unlock();
		}
	}

	/**
	 * Removes a object from the renderer
	 */
	public void removeObject(Renderable o){
		try{
			mLock.lock.lock();
			// Only objects already moved into the rank lists are removed. An object still waiting
			// in mToAdd stays queued.
			mRenderables[o.getRank()].remove(o);
			// destroy needs to be called to release any allocated resources
			o.destroy();
		}finally{
			mLock.lock.unlock();
		}
	}

	/**
	 * Objects still in mToAdd are kept. With mEmpty true, the next frame that has queued objects
	 * waits for addObject to signal.
	 */
	public void removeAllObjects() {
		try{
			mLock.lock.lock();
			for(int i=0; i<mRenderables.length; i++){
				for(Renderable r: mRenderables[i]){
					r.destroy();
				}
				mRenderables[i].clear();
			}
			mEmpty = true;
		}finally{
			mLock.lock.unlock();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Checked before locking, so frames with nothing queued skip the lock here.
		if (mToAdd.size() > 0){
			// Add all objects to be rendered
			try {
				mLock.lock.lockInterruptibly();

				if (mEmpty){
					// await releases the lock while waiting and takes it back before returning.
					mLock.condition.await();
				}

				for(Renderable r:mToAdd){
					// Objects get both the fixed virtual size and the real surface size in pixels.
					r.init(gl, mWidth, mHeight, mRealWidth, mRealHeight);
					mRenderables[r.getRank()].add(r);
				}
				mToAdd.clear();
			} catch (InterruptedException e) {
				// return if we are interrupted. This is evil
				return;
			} finally {
				// An interrupt can come before the lock is taken
				if (mLock.lock.isHeldByCurrentThread()) mLock.lock.unlock();
			}
		}

		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

		//Enable textures
		gl.glEnable(GL10.GL_TEXTURE_2D);
		//Enable vertices
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		//Enable texturecoordinates
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

		try{
			mLock.lock.lockInterruptibly();
			// Ranks are drawn from 0 upward. With depth test off, a higher rank is drawn over a
			// lower one.
			for(Renderable r: mIterator){
				r.render(gl);
			}
		} catch (InterruptedException e) {
			// return if we are interrupted. This is evil
			return;
		} finally{
			if (mLock.lock.isHeldByCurrentThread()) mLock.lock.unlock();
		}
		mFps.tick();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		mRealWidth = width;
		mRealHeight = height;
		// Nuke the texture manager if there was any
		TextureUtil.destroy();

		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// We want to make it so that all devices can fit into the frame
		// with correct aspect ratio. This holds all devices width 480px or above
		mWidth = 854;
		mHeight = 480;

		// Maps the virtual 854x480 area, origin bottom-left, onto the whole viewport whatever its
		// pixel size.
		gl.glOrthof(0.0f, mWidth, 0.0f, mHeight, 0f, 10f);
		// The first surface reports ready, and every later resize reports changed.
		if (!mReady) {
			mReporter.reportRendererReady(mWidth, mHeight, mRealWidth, mRealHeight);
			mReady = true;
		} else {
			mReporter.reportRendererChanged(mWidth, mHeight, mRealWidth, mRealHeight);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glClearColor(0.5f, 0.5f, 0.5f, 1);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glLineWidth(8.0f);

		//Setup zbuffer
		gl.glClearDepthf(1.0f);
	}

	public Iterable<Renderable> getRenderables(){
		return mIterator;
	}

	/**
	 * One shared instance. iterator() resets it and returns itself, so only one loop may run at a
	 * time, and the lists must not change during it. onDrawFrame holds the lock for this.
	 */
	private static class RenderableIterator <T> implements Iterator<T>, Iterable<T>{

		private LinkedList<T>[] mList;
		private int mOuterIdx, mInnerIdx, mCount, mSize;

		public RenderableIterator(LinkedList<T>[] array){
			mList = array;
			mOuterIdx = 0;
			mInnerIdx = 0;
		}

		@Override
		public Iterator<T> iterator() {
			mOuterIdx = 0;
			mInnerIdx = 0;
			mCount = 0;
			mSize = 0;
			for(LinkedList<T> list:mList){
				mSize += list.size();
			}
			return this;
		}

		@Override
		public boolean hasNext() {
			return mCount < mSize;
		}

		@Override
		public T next() {
			final LinkedList<T>[] list = mList;
			mCount++;
			int i = mOuterIdx;
			// Skips empty ranks. This ends because mCount < mSize ensures a non-empty list lies
			// ahead.
			while(list[i].size() == 0){
				i++;
			}
			if (i != mOuterIdx){
				mOuterIdx = i;
				mInnerIdx = 0;
			}
			final T elem = list[mOuterIdx].get(mInnerIdx++);
			// After the last element of a rank, the next call starts at the following rank.
			if (mInnerIdx >= list[mOuterIdx].size()){
				mInnerIdx = 0;
				mOuterIdx++;
			}
			return elem;
		}

		@Override
		public void remove() {
			throw new RuntimeException("Not supported!");

		}

	}

}
