/*
 * Map object that emits textured smoke particles around its bounds. construct reads optional
 * intensity and size, init builds and configures the emitter from them and arms a start flag, and
 * process starts the emitter once and then advances it each frame.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.SquareEmitterShape;
import se.evtaro.tanks.model.TexturedEmitter;

public class SmokingObject extends MapObject
{
	private static final String ARGS_TEXTURE 	= "texture";
	private static final String ARGS_INTENSITY 	= "intensity";
	private static final String ARGS_SIZE 		= "size";
	
	private TexturedEmitter mEmitter;
	
	private int 	mSize 		= 10;
	private int 	mIntensity 	= 10;
	private boolean mInitate 	= false;

	@Override
	public void construct(Map<String, String> args)
	{
		super.construct(args);
		
		if(args.containsKey(ARGS_INTENSITY) || args.containsKey(ARGS_SIZE))
		{
			// Intensity is parsed before size, so a bad intensity value throws before size is read
			// and leaves both at their defaults, while a bad size keeps the parsed intensity.
			try 
			{
				if(args.containsKey(ARGS_INTENSITY)) mIntensity = ArgsParser.parseInteger(args.get(ARGS_INTENSITY));
				if(args.containsKey(ARGS_SIZE)) mSize = ArgsParser.parseInteger(args.get(ARGS_SIZE));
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
		super.init(gl, width, height, realWidth, realHeight);
		
		// Each edge moves by mSize: with size 10, left 0 and right 100 become 10 and 90, and top
		// and bottom each shift 10 in opposite directions.
		RectF b = new RectF(getBounds());
		b.bottom 	+= mSize;
		b.top 		+= -mSize;
		b.left 		+= mSize;
		b.right 	+= -mSize;
		
		SquareEmitterShape shape = new SquareEmitterShape();
		shape.setBounds(b);
		
		mEmitter = new TexturedEmitter(mWorld);
		mEmitter.setColor(0.3f, 0.6f);
		mEmitter.setTTL(500, 2000);
		// The speed range scales with intensity and truncates to int: intensity 10 gives 5 to 15,
		// and intensity 3 gives 1 to 4.
		mEmitter.setSpeed((int) (mIntensity * 0.5f), (int) (mIntensity * 1.5f));
		mEmitter.initiate(mX, mY, mIntensity);
		mEmitter.setEmitterShape(shape);
		mEmitter.setPosition(mX, mY);
		mEmitter.init(gl, width, height, realWidth, realHeight);
		
		mInitate = true;
	}

	@Override
	public void process(long dt)
	{
		// Start the emitter on the first frame after init
		if(mEmitter != null && mInitate)
		{
			mEmitter.start();
			mInitate = false;
		}
		
		if(mEmitter != null)
		{
			mEmitter.process(dt);
		}
	}
}
