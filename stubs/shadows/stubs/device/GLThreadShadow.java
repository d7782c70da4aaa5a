/*
 * Stand-in for the phone's GL thread: Robolectric never calls a GLSurfaceView's renderer, as it
 * has no surface. This shadow runs the renderer on a thread of its own against StandInGL, from
 * when the view is in its window: surface created, surface changed to 854 x 480, then a frame
 * about every 16 ms until the view is paused or leaves its window.
 */
package stubs.device;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(GLSurfaceView.class)
public class GLThreadShadow extends ShadowGLSurfaceView {

	@RealObject
	private GLSurfaceView mView;
	private GLSurfaceView.Renderer mRenderer;
	private Thread mThread;
	private volatile boolean mRunning;

	/**
	 * As on a phone, the surface comes once the view is in its window.
	 */
	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		mRenderer = renderer;
		mView.post(this::start);
	}

	@Implementation
	@Override
	protected void onResume() {
		start();
	}

	@Implementation
	@Override
	protected void onPause() {
		stop();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		stop();
		reflector(GLSurfaceViewReflector.class, mView).onDetachedFromWindow();
	}

	private synchronized void start() {
		if (mRenderer == null || mThread != null) {
			return;
		}
		final GLSurfaceView.Renderer renderer = mRenderer;
		mRunning = true;
		mThread = new Thread("GLThread") {
			@Override
			public void run() {
				GL10 gl = StandInGL.create();
				renderer.onSurfaceCreated(gl, null);
				renderer.onSurfaceChanged(gl, 854, 480);
				while (mRunning) {
					renderer.onDrawFrame(gl);
					try {
						Thread.sleep(16);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		mThread.setDaemon(true);
		mThread.start();
	}

	private synchronized void stop() {
		if (mThread == null) {
			return;
		}
		mRunning = false;
		try {
			mThread.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mThread = null;
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}
}
