/*
 * A static textured map object. The texture comes from the constructor or from a "texture"
 * argument. init loads it, builds the render item and, if no shape exists yet, a rectangle of the
 * texture's size. It then positions the shape and copies its rotation into the drawn angle. render
 * draws nothing unless the texture loaded.
 */
package se.evtaro.tanks.entities;

import android.graphics.RectF;

import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import se.evtaro.tanks.R;
import se.evtaro.tanks.collision.Rectangle;
import se.evtaro.tanks.game.World;
import se.evtaro.tanks.level.ArgsParser;
import se.evtaro.tanks.model.Renderable;
import se.evtaro.tanks.model.Texture;
import se.evtaro.tanks.util.RenderItem;
import se.evtaro.tanks.util.TextureUtil;

public class MapObject extends Entity implements Renderable{
    private static final String ARGS_TEXTURE = "texture";

    protected RenderItem mItem;
    protected float mAngle;
    protected Texture mTexture;
    /**
     * id of the {@link Texture} in {@link R.drawable}
     */
    protected int mResId;


    /**
     * For objects built from level arguments: construct fills in the fields later.
     */
    public MapObject() {
        this.mIsMapObject = true;
    }

    /**
     *
     * @param textureId of the {@link Texture} in {@link R.drawable}
     */
    public MapObject(World world, int textureId, float x, float y, float z) {
        this.mIsMapObject = true;
        this.mWorld = world;
        this.mResId = textureId;
        this.mX = x;
        this.mY = y;
        this.mZ = z;
    }

    @Override
    public void construct(Map<String, String> args) {
        super.construct(args);

        if (args.containsKey(ARGS_TEXTURE)) {
            try {
                // If parsing fails, the stack trace is printed and the previous mResId is kept.
                mResId = ArgsParser.parseTextureId(new R.drawable(), args.get(ARGS_TEXTURE));
            } catch (ArgsParser.ParseException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean hit() {
        return false;
    }

    @Override
    public void init(GL10 gl, int width, int height, int realWidth, int realHeight) {
        mTexture = TextureUtil.loadBitmap(gl, mResId);
        if(mTexture != null && mTexture.loaded) {
            mItem = new RenderItem(mTexture);
            mItem.init(gl, width, height);

            // A shape already set, for example by construct, is kept rather than replaced.
            if (mShape == null) {
                Rectangle r = new Rectangle();
                r.setWidth(mTexture.width);
                r.setHeight(mTexture.height);
                mShape = r;
            }

        }
        // The drawn angle is taken from the shape's rotation. An object left without a shape has
        // neither.
        if (mShape != null) {
            this.mAngle = mShape.rotationAngle;
            mShape.setPosition(mX, mY);
        }
    }

    @Override
    public void process(long dt) {
    }

    @Override
    public void render(GL10 gl) {
        if(mTexture != null && mTexture.loaded)
            mItem.render(gl, mX, mY, mAngle);
    }

    @Override
    public void destroy() {

    }

    @Override
    public RectF getBounds() {
        // Returns null for an object that has no shape.
        return mShape == null ? null : mShape.getBounds();
    }

    @Override
    public int getRank() {
        return 6;
    }

    @Override
    public String toString() {
        return String.format("(%.2f, %.2f) %s", mX, mY, getName());
    }
}
