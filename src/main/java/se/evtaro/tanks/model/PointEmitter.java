/*
 * Drives a pool of particles that are drawn as red GL points. initiate sizes direct native-order
 * buffers to the particle count and fills an index list from 0 to count-1. process advances every
 * particle, hands expired ones back to makeParticle and writes all positions into the vertex
 * buffer, stopping once none is alive. render draws from those buffers while emitting.
 */
package se.evtaro.tanks.model;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.game.World;

public class PointEmitter extends Emitter {
	
	protected ShortBuffer mIndices;
	protected FloatBuffer mVertices;

	public PointEmitter(World world) {
		super(world);
		
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {

	}

	@Override
	public void initiate(float x, float y, int count) {
		super.initiate(x, y, count);
		// Each particle takes three floats of four bytes, so 10 particles need 120 bytes.
		mVertices = ByteBuffer.allocateDirect(count * 4 * 3).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = ByteBuffer.allocateDirect(count * 2 * 1).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndices.position(0);
		mParticles = new Particle[count];
		for (int i = 0; i < count; i++) {
			mParticles[i] = makeParticle(null);
			mIndices.put((short)i);
		}
		mIndices.position(0);
		mVertices.position(0);
	}

	@Override
	public void process(long dt) {
		if (!mEmitting)
			return;
		// Velocities are per second but dt is in milliseconds: a dt of 16 gives 0.016, so a vx of
		// 100 moves 1.6 units.
		float dt_p = dt / 1000f;
		mVertices.position(0);
		int alive = 0;
		for (Particle p: mParticles) {
			p.x += (p.vx * dt_p);
			p.y += (p.vy * dt_p);
			p.z += (p.vz * dt_p);
			p.TTL -= dt;
			if (p.TTL <= 0)
				makeParticle(p);
			mVertices.put(p.x);
			mVertices.put(p.y);
			mVertices.put(p.z);
			if (p.TTL > 0)
				alive++;
		}
		if (alive == 0) {
			stop();
		}
		mVertices.position(0);
	}

	@Override
	public void render(GL10 gl) {
		if (!mEmitting)
			return;
		gl.glColor4f(1f, 0f, 0f, 1f);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertices);
		gl.glDrawElements(GL10.GL_POINTS, mCount, GL10.GL_UNSIGNED_SHORT, mIndices);
	}
}
