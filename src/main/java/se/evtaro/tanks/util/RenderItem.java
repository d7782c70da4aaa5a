/*
 * Draws a textured quad centered on a point with OpenGL ES 1.x, optionally as a stack of texture
 * layers with their own rotations. init must run first to build the vertex, texture coordinate and
 * index buffers from the current texture's size; render then picks a rotation and draws each layer
 * through renderInternal, which applies color, translation, rotation and scale inside a pushed
 * matrix.
 */
package se.evtaro.tanks.util;

import android.util.Pair;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.model.Texture;

public class RenderItem {

	private float mAlpha = 1f;
	private float mRed = 1f, mGreen = 1f, mBlue = 1f;
	
	private FloatBuffer mVertBuffer;
	private FloatBuffer mTexBuffer;
	private ShortBuffer mIndices;
	private Texture mTexture;
	/**
	 * Layers as texture and angle pairs; when set, render draws these instead of mTexture.
	 */
	private ArrayList<Pair<Texture, Float>> mList;
	
	private float mSy = 1f;
	private float mSx = 1f;
	/**
	 * -1 means no stored angle; render then falls back to 0.
	 */
	private float mAngle = -1f;
	
	public float width;
	public float height;
	
	public RenderItem(Texture texture) {
		mTexture = texture;
	}
	
	public void setTexture(Texture tex) {
		mTexture = tex;
	}
	
	public void addTexture(Texture tex, float angle) {
		if (mList == null) {
			mList = new ArrayList<Pair<Texture,Float>>();
			// The first call seeds the list with the current texture at the same angle, so a later
			// setTexture no longer changes what is drawn.
			mList.add(Pair.create(mTexture, angle));
		}
		mList.add(Pair.create(tex, angle));
	}
	
	public void init(GL10 gl, int viewWidth, int viewHeight) {
		// Init buffers!
		mVertBuffer = ByteBuffer.allocateDirect(96).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTexBuffer = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = ByteBuffer.allocateDirect(6*2).order(ByteOrder.nativeOrder()).asShortBuffer();
		
		float hwidth = (mTexture.width / 2f);
		// Half sizes center the quad on the origin, e.g. a 64x32 texture spans -32..32 by -16..16.
		float hheight = (mTexture.height / 2f);
		
		// Calculate vertices
		float[] tempVertices = {
			-hwidth, hheight, 0f,
			 hwidth, hheight,  0f,
			-hwidth, -hheight,  0f,
			 hwidth, -hheight,  0f,
		};
		mVertBuffer.put(tempVertices);
		
		// Texture buffer
		float[] tempTexture = {
			 0.0f, 1.0f,
	         1.0f, 1.0f,
	         0.0f, 0.0f,
	         1.0f, 0.0f,
	         0.0f, 1.0f,
	         1.0f, 1.0f,
		};
		mTexBuffer.put(tempTexture);
		
		// Indices
		short[] tempIndices = {
			0,1,2,
			1,2,3
		};
		mIndices.put(tempIndices);
		
		// Rewinds the buffers after the puts so GL reads from the first element.
		mVertBuffer.position(0);
		mTexBuffer.position(0);
		mIndices.position(0);
		
		// size
		width = mTexture.width;
		height =  mTexture.height;
	}
	
	public void render(GL10 gl, float x, float y) {
		render(gl, x, y, -1f, -1f);
	}
	
	public void render(GL10 gl, float x, float y, float angle) {
		render(gl, x, y, angle, -1f);
	}
	
	public void render(GL10 gl, float x, float y, float angle, float alpha) {
		// An angle above -1 wins, else the stored angle if above -1, else 0; the chosen value is
		// ignored for layered items.
		float rot = 0f;
		if (angle > -1f) {
			rot = angle;
		} else if (mAngle > -1f) {
			rot = mAngle;
		}
		if (mList == null) {
			renderInternal(mTexture, gl, x, y, rot, alpha);
		} else {
			for (Pair<Texture, Float> entry : mList) {
				renderInternal(entry.first, gl, x, y, entry.second, alpha);
			}
		}
	}
	
	public void renderInternal(Texture tex, GL10 gl, float x, float y, float angle, float alpha) {
		if (tex == null || !tex.loaded) return;
		
		gl.glPushMatrix();
		
		// Alpha -1 falls back to the stored alpha.
		if (alpha == -1f) {
			gl.glColor4f(mRed, mGreen, mBlue, mAlpha);
		} else {
			gl.glColor4f(mRed, mGreen, mBlue, alpha);
		}
		
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex.name);
		
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, mTexBuffer);
		
		// Transforms apply to vertices in reverse order: scale about the quad center, rotate
		// around z, then move to x and y.
		gl.glTranslatef(x, y, 0f);
		gl.glRotatef(angle, 0f, 0f, 1f);
		gl.glScalef(mSx, mSy, 1f);
		
		gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, mIndices);
		
		gl.glPopMatrix();
	}
	
	public void setColor(float r, float g, float b, float a) {
		mAlpha = a;
		mRed = r;
		mGreen = g;
		mBlue = b;
	}
	
	public void setScale(float x, float y) {
		mSx = x;
		mSy = y;
	}
	
	public void setAlpha(float alpha) {
		mAlpha = alpha;
	}
	
	public void setAngle(float angle) {
		mAngle = angle;
	}
	
}
