/*
 * Base game object holding a position, a name, its owning world, a collision shape and a numeric
 * id. construct fills x and y from a level's string arguments, logging and keeping the previous
 * value when one fails to parse. The other members are setters, getters and empty hooks that
 * subclasses override.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import java.util.Map;

import se.evtaro.tanks.collision.Shape;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.util.Log;

public class Entity {

	protected static final String ARGS_X = "x";
	protected static final String ARGS_Y = "y";
	protected static final String ARGS_NAME = "name";
	/**
	 * Name given by the no-argument constructor.
	 */
	private static final String NO_NAME = "no_name";
	
	private static final String LOG_TAG = "ProTanks/Enitity";
	
	/**
	 * Both start false, and nothing in this class changes them.
	 */
	protected boolean mIsMapObject = false;
	protected boolean mIsInteractable = false;
	
	protected float mX;
	protected float mY;
	protected float mZ;
	
	protected String mName;
	
	protected World mWorld;
	
	protected Shape mShape;
	
	protected int mEntityId;
	
	public int getEntityId() {
		return mEntityId;
	}
	

	public void setEntityId(int id) {
		mEntityId = id;
	}
	

	public float getX() {
	    return mX;
	}

	
	public float getY() {
		return mY;
	}
	
	public Entity() {
		mName = NO_NAME;
	}
	
	public Entity(String name){
		mName = name;
	}
	
	public String getName() {
		return mName;
	}
	
	public void setName(String name) {
		mName = name;
	}
	
	public void construct(Map<String, String> args) {
		
		// A missing key leaves the coordinate unchanged, so an entity built without x or y keeps
		// 0.
		if(args.containsKey(ARGS_X)) {
			try {
				mX = ArgsParser.parseFloat(args.get(ARGS_X));
			} catch (ArgsParser.ParseException e) {
				Log.d(LOG_TAG, "Exception parsing x; "+e.getMessage());
			}
		}
		
		if(args.containsKey(ARGS_Y)) {
			try {
				mY = ArgsParser.parseFloat(args.get(ARGS_Y));
			} catch (ArgsParser.ParseException e) {
				Log.d(LOG_TAG, "Exception parsing y; "+e.getMessage());
			}
		}
	}
	
	public void setWorld(World world) {
		mWorld = world;
	}
	
	public void setShape(Shape shape) {
		mShape = shape;
	}
	
	public Shape getShape() {
		return mShape;
	}
	
	/**
	 * Delegates to the shape, so an entity without a shape has null bounds.
	 */
	public RectF getBounds() {
		return mShape != null ? mShape.getBounds() : null;
	}
	
	public void gotHitBy(int hitType, Entity entity) {
	}
	
	public boolean isMapObject() {
		return mIsMapObject;
	}
	
	public boolean isInteractable() {
		return	 mIsInteractable;
	}
	
	public void preDestroy() {/*Default Implementation*/}
}
