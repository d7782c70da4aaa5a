/*
 * Renderable entity that draws one drawable texture with the OpenGL ES draw-texture extension,
 * stretched so the whole image spans realWidth by realHeight. The resource id comes from construct
 * or the four-argument constructor; init loads the texture and computes scale and crop, and render
 * draws it only when loaded. It reports no bounds.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

import se.evtaro.tanks.R;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.TextureUtil;

public class StaticImage extends Entity implements Renderable
{
	private static final Object ARGS_TEXTURE = "texture";
	
	private int mResId;
	private Texture mTexture;
	private float mScaleX;
	private float mScaleY;
	private int[] mCrop;
	
	public StaticImage()
	{
		mIsMapObject = true;
	}

	public StaticImage(int resId, float x, float y, float z) 
	{
		mResId 		= resId;
		mX 			= x;
		mY 			= y;
		mZ 			= z;
		mIsMapObject = true;
	}

	@Override
	public void construct(Map<String, String> args) 
	{
		super.construct(args);
		
		if(args.containsKey(ARGS_TEXTURE))
		{
			try 
			{
				mResId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE));
			} 
			catch (ArgsParser.ParseException e) 
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) 
	{
		mTexture = TextureUtil.loadBitmap(gl, mResId);
		
		if(mTexture.loaded)
		{
			// The position is scaled by the same factors as the size: with realWidth 800 and a 400
			// pixel wide texture the scale is 2, the drawn width is 800, and x 50 lands at 100.
			mScaleX = (float) realWidth / mTexture.width;
			mScaleY = (float) realHeight / mTexture.height;
			
			// The crop rectangle starts at 0,0 and spans the full texture, so the whole image is
			// drawn.
			mCrop = new int[4];
			mCrop[0] = 0;
			mCrop[1] = 0;
			mCrop[2] = mTexture.width;
			mCrop[3] = mTexture.height;
		}
	}

	@Override
	public void process(long dt) 
	{
		
	}

	@Override
	public void destroy() 
	{
		
	}

	@Override
	public void render(GL10 gl) 
	{
		if(mTexture != null && mTexture.loaded)
		{
			gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture.name);
			gl.glColor4f(1f, 1f, 1f, 1f);
		
			((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, mCrop, 0);
			((GL11Ext) gl).glDrawTexfOES(mX * mScaleX, mY * mScaleY, mZ, mTexture.width * mScaleX, mTexture.height * mScaleY);
		}
	}

	@Override
	public RectF getBounds() 
	{
		return null;
	}

	@Override
	public int getRank() 
	{
		return 1;
	}
}
