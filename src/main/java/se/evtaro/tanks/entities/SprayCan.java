/*
 * Renderable entity drawn as two textured sprites, a can and a cap, with the cap held at an offset
 * that turns with the can. construct resolves drawable ids and the cap offset from level
 * arguments, init loads both textures and creates their render items, and render draws the can and
 * then the cap at the shape's current angle. process and destroy do nothing.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class SprayCan extends Entity implements Renderable 
{
	private static final String ARGS_TEXTURE_CAN 	= "texture-can";
	private static final String ARGS_TEXTURE_CAP 	= "texture-cap";
	private static final String ARGS_TEXTURE_TOP 	= "texture-top";
	private static final String ARGS_CAP_X 			= "cap-x";
	private static final String ARGS_CAP_Y 			= "cap-y";
	
	private Texture 	mCanTex;
	private Texture 	mCapTex;
	
	private RenderItem 	mCanItem;
	private RenderItem 	mCapItem;
	
	private int mCanId;
	private int mCapId;
	private int mTopId;
	
	private int mCapX;
	private int mCapY;
	
	@Override
	public void construct(Map<String, String> args)
	{
		super.construct(args);
		
		// All keys share one try, so the first key that fails to parse stops every key after it,
		// and the ids and offsets not yet parsed stay 0.
		try
		{
			if(args.containsKey(ARGS_TEXTURE_CAN))
			{
				mCanId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE_CAN));
			}
			
			if(args.containsKey(ARGS_TEXTURE_CAP))
			{
				mCapId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE_CAP));
			}
			
			if(args.containsKey(ARGS_TEXTURE_TOP))
			{
				mTopId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE_TOP));
			}
			
			if(args.containsKey(ARGS_CAP_X))
			{
				mCapX = ArgsParser.parseInteger(args.get(ARGS_CAP_X));
			}
			
			if(args.containsKey(ARGS_CAP_Y))
			{
				mCapY = ArgsParser.parseInteger(args.get(ARGS_CAP_Y));
			}
		}
		catch (ArgsParser.ParseException e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public void destroy() 
	{
		
	}

	@Override
	public RectF getBounds() 
	{
		return mShape != null ? mShape.getBounds() : null;
	}

	@Override
	public void init(GL10 gl, int width, int height, int realWidth, int realHeight) 
	{
		mIsMapObject = true;
		
		mCanTex = TextureUtil.loadBitmap(gl, mCanId);
		mCapTex = TextureUtil.loadBitmap(gl, mCapId);
		
		// The render items and the shape position are set only when both textures loaded. render
		// draws nothing without them.
		if(mCanTex.loaded && mCapTex.loaded)
		{
			mCanItem = new RenderItem(mCanTex);
			mCapItem = new RenderItem(mCapTex);
			
			mCanItem.init(gl, width, height);
			mCapItem.init(gl, width, height);
			
			// mShape must already be set here, because it is dereferenced whenever both textures
			// load.
			mShape.setPosition(mX, mY);
		}
	}

	@Override
	public void process(long dt) 
	{
	}

	@Override
	public void render(GL10 gl) 
	{
		// Both render items are created together in init, so checking the can item covers the cap
		// as well.
		if (mCanItem == null) return;
		
		// Example: at 90 degrees a cap offset of (10, 0) becomes (0, 10), so the cap keeps its
		// place on the can as the can turns.
		double a 	= Math.toRadians(mShape.rotationAngle);
		float sina 	= (float) Math.sin(a);
		float cosa 	= (float) Math.cos(a);
		
		// Rotate the cap offset by the can's angle
		float x 	= mCapX * cosa - mCapY * sina;
		float y 	= mCapX * sina + mCapY * cosa;
		
		mCanItem.render(gl, mX, mY, mShape.rotationAngle);
		mCapItem.render(gl, mX + x, mY + y, mShape.rotationAngle);
	}

	@Override
	public int getRank() 
	{
		return 5;
	}
}
