package se.evtaro.tanks.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.opengl.GLUtils;
import android.util.SparseArray;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.model.Texture;

/**
 * Loads drawables as GL textures, each once per GL context. Loading runs on the GL thread.
 */
public class TextureUtil {

	private static Context sContext;
	private static final SparseArray<Texture> sTextures = new SparseArray<Texture>();

	public static synchronized void init(Context context) {
		sContext = context;
	}

	/**
	 * Forgets the textures of the old GL context. The context stays, so loading goes on working.
	 */
	public static synchronized void destroy() {
		sTextures.clear();
	}

	/**
	 * Never returns null: a texture that can't be loaded comes back with loaded false. The size
	 * is the bitmap's own, unscaled, as the world is measured in it.
	 */
	public static synchronized Texture loadBitmap(GL10 gl, int resId) {
		Texture texture = sTextures.get(resId);
		if (texture != null) {
			return texture;
		}
		texture = new Texture();
		texture.resId = resId;
		sTextures.put(resId, texture);

		Bitmap bitmap = null;
		if (sContext != null) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = false;
			try {
				bitmap = BitmapFactory.decodeResource(sContext.getResources(), resId, options);
			} catch (Resources.NotFoundException e) {
				Log.w("No texture with id " + resId);
			}
		}
		if (bitmap == null) {
			return texture;
		}

		// GL puts the first row at the bottom, so the image is flipped to stand upright.
		Matrix flip = new Matrix();
		flip.preScale(1, -1);
		Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), flip, false);

		int[] names = new int[1];
		gl.glGenTextures(1, names, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, names[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, upright, 0);

		texture.name = names[0];
		texture.width = bitmap.getWidth();
		texture.height = bitmap.getHeight();
		texture.loaded = true;
		upright.recycle();
		bitmap.recycle();
		return texture;
	}
}
