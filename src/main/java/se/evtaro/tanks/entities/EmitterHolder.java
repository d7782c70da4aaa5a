/*
 * Entity that wraps a textured particle emitter, created at its position during init, and forwards
 * each process and render call to it.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.model.Emitter;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.TexturedEmitter;

public class EmitterHolder extends Entity implements Renderable{

	private Emitter mEmitter;
	
	@Override
	public void destroy() {
		
	}

	@Override
	public RectF getBounds() {
		return null;
	}

	@Override
	public int getRank() {
		return 0;
	}

	@Override
	public void init(GL10 gl, int screenW, int screenH, int scalingW, int scalingH) {
		
		// The emitter is built here from mWorld and the current position, so setWorld and the
		// position must be set before init, and process and render must not run before it.
		mEmitter = new TexturedEmitter(mWorld);
		mEmitter.initiate(mX, mY, 100);
		
		gl.glPointSize(5.0f);
	}

	@Override
	public void process(long ms) {
		mEmitter.process(ms);
	}

	@Override
	public void render(GL10 gl) {
		mEmitter.render(gl);
	}

}
