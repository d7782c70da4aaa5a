/*
 * Finds installed apps with an activity for the action "se.evtaro.tanks.LEVEL_HOLDER" and reads
 * the XML resources listed in each app's "levels" array into Level objects. It keeps those whose
 * minimum version and constraints fit the caller, then sorts them. loadLevel is a single pass over
 * pull-parser events: flags set on start tags and cleared on end tags decide what each child tag
 * means. Shape data is flattened into a string map under keys built by shapeVal, and parseQuad
 * reads a nested quad block into a SpatialSplit tree. Level is an inner class, so a level loads
 * its preview bitmap lazily through the loader's stored context.
 */
package se.evtaro.tanks.level;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import se.evtaro.tanks.util.Log;

public class LevelLoader {
	
	private static final String LOG_TAG = "ProTanks/LevelLoader";
	
	/**
	 * Element and attribute names of the level XML; every comparison against them uses
	 * equalsIgnoreCase, so the XML's case does not matter.
	 */
	private static final String NAME_TAG = "name";
	private static final String OBJECTS_TAG = "objects";
	private static final String OBJECT_TAG = "object";
	private static final String CLASS_ATTR = "class";
	private static final String SPECIAL_ATTR = "special";
	private static final String X_ATTR = "x";
	private static final String Y_ATTR = "y";
	private static final String ARGS_TAG = "args";
	private static final String APP_PACKAGE_TAG = "app-package";
	private static final String PACKAGE_TAG = "package";
	private static final String PREVIEW_TAG = "preview";
    private static final String SPLIT_TAG = "split";
    private static final String SECTION_ATTR = "section";
    private static final String LEFT_TAG = "left";
    private static final String RIGHT_TAG = "right";
    private static final String TOP_TAG = "top";
    private static final String BOTTOM_TAG = "bottom";
    private static final String ITEM_TAG = "item";
    private static final String ID_ATTR = "id";
    private static final String STATIC_STRUCT_TAG = "static-structure";
    private static final String COLLIDABLE_ATTR = "collidable";
    private static final String SHAPE_TAG = "shape";
    private static final String TYPE_ATTR = "type";
    private static final String OFFSET_TAG = "offset";
    private static final String WIDTH_TAG = "width";
    private static final String RADIUS_TAG = "radius";
    private static final String ANGLE_TAG = "angle";
    private static final String COMPOUND_SHAPE_TAG = "compound-shape";
    private static final String QUAD_TAG = "quad";
    private static final String DIFFICULTY_TAG = "difficulty";
    private static final String HEIGHT_TAG = "height";
    private static final String VERSION_TAG = "minVersion";
    private static final String CONSTRAINTS_TAG = "constraints";
		
	/**
	 * Names a level may list inside its constraints element; findCompatibleLevels accepts such a
	 * level only if the caller passes each name it lists.
	 */
	public static final String CONSTRAINT_DEBUG = "debug";
	public static final String CONSTRAINT_PAID = "paid";
	public static final String CONSTRAINT_SINGLEPLAYER = "singleplayer";
	public static final String CONSTRAINT_MULTIPLAYER = "multiplayer";
	
	/**
	 * Used only by Level.loadLevelPreview to reach the package manager; findCompatibleLevels uses
	 * its own context argument instead.
	 */
	private Context mContext;
	
	public LevelLoader(Context context) {
		mContext = context;
	}
	
	/**
	 * Never returns null: on failure it returns what was gathered so far, possibly empty, still
	 * sorted. A level is kept when its minVersion is at most this app's versionCode and every
	 * constraint it lists appears in the constraints argument.
	 */
	public List<Level> findCompatibleLevels(Context context, String... constraints) {
		ArrayList<Level> levelsFound = new ArrayList<Level>();
		try {
			// Prepare constraint list
			List<String> constraintList;
			// A null varargs array is treated as no constraints, so any level that lists a
			// constraint is then rejected.
			if (constraints != null) {
				constraintList = Arrays.asList(constraints);
			} else {
				constraintList = new ArrayList<String>(0);
			}
			
			// Check our version code
			PackageManager pm = context.getPackageManager();
			// A NameNotFoundException here, or from getResourcesForApplication below, jumps to the
			// outer catch and ends the scan of all remaining apps, not just the current one.
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			int minVersion = pi.versionCode;
			
			// Find level containing applications
			Intent intent = new Intent("se.evtaro.tanks.LEVEL_HOLDER");
			List<ResolveInfo> levelHolders = pm.queryIntentActivities(intent, 0);
			for (ResolveInfo levelHolder : levelHolders) {
				// Find associated resources
				Resources res = pm.getResourcesForApplication(levelHolder.activityInfo.packageName);
				// getIdentifier yields 0 when the app has no "levels" array resource, hence the
				// check for a positive id.
				int levelsId = res.getIdentifier("levels", "array", levelHolder.activityInfo.packageName);
				if (levelsId > 0) {
					// The ids are copied out first because the TypedArray must not be read after
					// recycle().
					TypedArray ta = res.obtainTypedArray(levelsId);
					int[] levels = new int[ta.length()];
					for (int i = 0; i < levels.length; i++) {
						// A missing entry becomes id 0; opening it then throws, and the per-level
						// catch skips just that entry.
						levels[i] = ta.getResourceId(i, 0);
					}
					ta.recycle();
					
					// Each level is loaded on its own, so a broken one is skipped
					for (int level : levels) {
						// Catches any exception, so one bad level is skipped without stopping the
						// others. loadLevel returns null on XML or I/O errors, and reading
						// l.mMinVersion then throws, which lands here too.
						try {
							InputStream is = res.openRawResource(level);
							Level l;
							try {
								l = loadLevel(is);
							} finally {
								// Closed in finally so the stream is released even when parsing
								// throws.
								is.close();
							}
							// A level without a minVersion tag keeps the int default 0 and always
							// passes this check.
							if (l.mMinVersion <= minVersion) {
								// There are contraints, check if we can load them
								if (!l.mConstraints.isEmpty()) {
									// Extra caller constraints don't matter; for example, a level
									// listing [paid, singleplayer] checked against
									// ("singleplayer") misses [paid] and is rejected.
									boolean canLoad = true;
									
									// Iterate constraint list in level instance
									List<String> missingConstraints = new ArrayList<String>();
									for (String constraint : l.mConstraints) {
										if (!constraintList.contains(constraint)) {
											canLoad = false;
											missingConstraints.add(constraint);
										}
									}
									
									// Check if we can load
									if (canLoad) {
										levelsFound.add(l);
										Log.d(LOG_TAG, "Loaded level '" + l.mName + "' from " + levelHolder.activityInfo.packageName);
									} else {
										Log.d(LOG_TAG, "Failed to load '" + l.mName + "', the level has additional constraints: " + missingConstraints.toString());
									}
								} else{
									// Add without constraint check
									levelsFound.add(l);
									Log.d(LOG_TAG, "Loaded level '" + l.mName + "' from " + levelHolder.activityInfo.packageName);
								}
							} else {
								Log.d(LOG_TAG, "Failed to load '" + l.mName + "' missmatch in versions");
							}
						} catch (Exception e) {
							Log.d(LOG_TAG, "Failed to load level from " + levelHolder.activityInfo.packageName, e);
						}
					}
					
				} else {
					Log.d(LOG_TAG, "Failed to load levels from " + levelHolder.activityInfo.packageName + ": missing levels-array");
				}
			}
		} catch (PackageManager.NameNotFoundException e) {}
		
		// Sort levels
		Collections.sort(levelsFound, new Comparator<Level> () {
			@Override
			public int compare(Level l1, Level l2) {
				if (l1.mDifficulty == l2.mDifficulty) {
					return l1.mName.compareToIgnoreCase(l2.mName);
				} else {
					return (l1.mDifficulty < l2.mDifficulty ? -1 : 1);
				}
			}
		});
		
		return levelsFound;
	}
	
	/**
	 * Reads one level document in a single pass. XML and I/O errors are printed and give null. A
	 * bad minVersion or a missing app-package or name throws ParseFailureException. Unchecked
	 * errors, such as a bad static-structure id or a shape outside an object, propagate to the
	 * caller's catch.
	 */
	private Level loadLevel(InputStream data) throws ParseFailureException {
		try {
			// Init parsers
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			// A null encoding lets the parser detect it from the input.
			parser.setInput(data, null);
			
			Level currentLevel = new Level();
			Level.Object currentObject = null;
			
			int eventType = parser.getEventType();
			// These flags stay set from a start tag to its matching end tag and tell how the
			// nested child tags are read.
			boolean args = false;
			boolean shape = false;
			boolean compound = false;
			boolean constraints = false;
			// Stays 0 for a lone shape; inside a compound shape it is raised before each shape, so
			// shapes are numbered from 1.
			int shapeIndex = 0;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tag = parser.getName();
					if (NAME_TAG.equalsIgnoreCase(tag)) {
						// nextText consumes the text and the closing tag, so these closing tags
						// never reach the END_TAG branch.
						currentLevel.mName = parser.nextText();
					} else if (VERSION_TAG.equalsIgnoreCase(tag)) {
						String minVersion = parser.nextText();
						try {
							currentLevel.mMinVersion = Integer.parseInt(minVersion);
						} catch (NumberFormatException n) {
							throw new ParseFailureException();
						}
					} else if (PACKAGE_TAG.equalsIgnoreCase(tag)) {
						currentLevel.mPackage = parser.nextText();
					} else if (APP_PACKAGE_TAG.equalsIgnoreCase(tag)) {
						currentLevel.mAppPackage = parser.nextText();
					} else if (PREVIEW_TAG.equalsIgnoreCase(tag)) {
						currentLevel.mPreviewName = parser.nextText();
					} else if (DIFFICULTY_TAG.equalsIgnoreCase(tag)) {
						String difficulty = parser.nextText();
						currentLevel.mDifficulty = parseDifficulty(difficulty);
					} else if (CONSTRAINTS_TAG.equalsIgnoreCase(tag)) {
						constraints = true;
					} else if (OBJECT_TAG.equalsIgnoreCase(tag)) {
						// Uses the class attribute; without it the object is marked special and
						// the special attribute is used, leaving klass null if neither exists.
						currentObject = currentLevel.new Object();
						currentObject.klass = parser.getAttributeValue(null, CLASS_ATTR);
						if (currentObject.klass == null) {
							// Check special
							currentObject.special = true;
							currentObject.klass = parser.getAttributeValue(null, SPECIAL_ATTR);
						}
					} else if (ARGS_TAG.equalsIgnoreCase(tag)) {
						args = true;
					} else if (SHAPE_TAG.equalsIgnoreCase(tag)) {
						// A shape without a type attribute leaves the shape flag false, so its
						// sub-tags are ignored.
						String type = parser.getAttributeValue(null, TYPE_ATTR);
						if (type != null) {
							shape = true;
							if (compound) {
								shapeIndex++;
							}
							// Requires an enclosing object element; currentObject is null
							// otherwise.
							currentObject.shape.put(shapeVal(shapeIndex, TYPE_ATTR), type);
						}
					} else if (COMPOUND_SHAPE_TAG.equalsIgnoreCase(tag)) {
						compound = true;
						shapeIndex = 0;
					} else if (QUAD_TAG.equalsIgnoreCase(tag)) {
						// parseQuad consumes every event up to the quad end tag, so this loop
						// resumes after the quad block.
						parseQuad(parser, currentObject);
					} else if (STATIC_STRUCT_TAG.equalsIgnoreCase(tag) && currentObject != null) {
						String collidable = parser.getAttributeValue(null, COLLIDABLE_ATTR);
						
						// Default to a structure with colliders
						currentObject.staticStructure = Level.Object.COLLIDABLE_STRUCTURE;
						
						// But if collidable is specified, use that
						if (collidable != null) {
							currentObject.staticStructure = (Boolean.parseBoolean(collidable) ? Level.Object.COLLIDABLE_STRUCTURE : Level.Object.NON_COLLIDABLE_STUCTURE);
						}
						
						String structId = parser.getAttributeValue(null, ID_ATTR);
						if (structId != null) {
							// A non-numeric id throws NumberFormatException, which is not caught
							// in this method.
							currentObject.structureId = Integer.parseInt(structId);
						}
					} else if (shape && currentObject != null && tag != null) {
						try {
							if (OFFSET_TAG.equalsIgnoreCase(tag)) {
								int xOff = 0, yOff = 0;
								String x = parser.getAttributeValue(null, X_ATTR);
								String y = parser.getAttributeValue(null, Y_ATTR);
								if (x != null) {
									xOff = Integer.parseInt(x);
								}
								if (y != null) {
									yOff = Integer.parseInt(y);
								}
								// Stored as "x y", with a missing coordinate as 0; for example
								// x="5" and no y gives "5 0" under "offset", or "offset_2" in a
								// second compound shape.
								currentObject.shape.put(shapeVal(shapeIndex, OFFSET_TAG), xOff + " " + yOff);
							} else if (WIDTH_TAG.equalsIgnoreCase(tag)) {
								String width = parser.nextText();
								if (width != null) {
									// Attempt to parse, throws NumberFormatException
									Integer.parseInt(width);
									
									// Press width to string table
									currentObject.shape.put(shapeVal(shapeIndex, WIDTH_TAG), width);
								}
							} else if (HEIGHT_TAG.equalsIgnoreCase(tag)) {
								String width = parser.nextText();
								if (width != null) {
									// Attempt to parse, throws NumberFormatException
									Integer.parseInt(width);
									
									// Press height to string table
									currentObject.shape.put(shapeVal(shapeIndex, HEIGHT_TAG), width);
								}
							} else if (RADIUS_TAG.equalsIgnoreCase(tag)) {
								String radius = parser.nextText();
								if (radius != null) {
									// Attempt to parse, throws NumberFormatException
									Integer.parseInt(radius);
									
									// Press radius to string table
									currentObject.shape.put(shapeVal(shapeIndex, RADIUS_TAG), radius);
								}
							} else if (ANGLE_TAG.equalsIgnoreCase(tag)) {
								String angle = parser.nextText();
								if (angle != null) {
									// Attempt to parse, throws NumberFormatException
									Integer.parseInt(angle);
									
									// Press angle to string table
									currentObject.shape.put(shapeVal(shapeIndex, ANGLE_TAG), angle);
								}
							} else if (tag.startsWith("x") || tag.startsWith("y")) {
								String num = parser.nextText();
								if (num != null) {
									// Attempt to parse
									Integer.parseInt(num);
									
									// Press num to string table
									currentObject.shape.put(shapeVal(shapeIndex, tag.toLowerCase()), num);
								}
							}
						} catch (NumberFormatException nfe) {
							Log.d(LOG_TAG, "(" + currentLevel.mName + ") Failure to parse shape subtag: " + tag);
						}
					} else if (compound && currentObject != null && ANGLE_TAG.equalsIgnoreCase(tag)) {
						String angle = parser.nextText();
						if (angle != null) {
							// Attempt to parse, throws NumberFormatException
							Integer.parseInt(angle);
							
							// Press angle to string table
							currentObject.shape.put("compound-" + ANGLE_TAG, angle);
						}
					} else if (args && currentObject != null) {
						// Each child tag of args is stored by its name with its text as the value;
						// a repeated name overwrites the earlier value.
						String arg = parser.nextText();
						if (arg != null) {
							currentObject.args.put(tag, arg);
						}
					} else if (constraints && tag != null) {
						// A constraint is named by the child tag itself, for example paid in
						// constraints, not by its text.
						currentLevel.mConstraints.add(tag);
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					String tag = parser.getName();
					if (ARGS_TAG.equalsIgnoreCase(tag)) {
						args = false;
					} else if (OBJECT_TAG.equalsIgnoreCase(tag)) {
						// Added even if klass is null.
						currentLevel.mObjects.add(currentObject);
						currentObject = null;
					} else if (SHAPE_TAG.equalsIgnoreCase(tag)) {
						shape = false;
					} else if (CONSTRAINTS_TAG.equalsIgnoreCase(tag)) {
						constraints = false;
						// Sorting makes equal names adjacent so the next loop can drop repeats:
						// [paid, debug, paid] becomes [debug, paid, paid], then [debug, paid].
						Collections.sort(currentLevel.mConstraints);
						
						// Remove duplicates
						String last = null;
						Iterator<String> it = currentLevel.mConstraints.iterator();
						while (it.hasNext()) {
							String item = it.next();
							
							if (last != null && last.equals(item)) {
		                        it.remove();
		                    }
		                    
		                    last = item;
						}
					} else if (COMPOUND_SHAPE_TAG.equalsIgnoreCase(tag)) {
						compound = false;
						// Records how many shapes the compound holds; with three shapes the keys
						// run from type_1 to type_3 and "compound" is "3".
						currentObject.shape.put("compound", String.valueOf(shapeIndex));
						shapeIndex = 0;
					}
				}
				eventType = parser.next();
			}
			
			// Finalize the level
			makeLevelId(currentLevel);

			return currentLevel;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The returned numbers matter here only through their order, practice < easy < medium < hard.
	 * An unknown or null text falls back to medium's value, matching Level's default.
	 */
	private int parseDifficulty(String text) {
		if ("practice".equalsIgnoreCase(text)) {
			return 255;
		} else if ("easy".equalsIgnoreCase(text)) {
			return 256;
		} else if ("medium".equalsIgnoreCase(text)) {
			return 257;
		} else if ("hard".equalsIgnoreCase(text)) {
			return 666;
		}
		
		return 257;
	}
	
	/**
	 * Checked exception for rejected level data; findCompatibleLevels catches it with its generic
	 * catch and skips the level.
	 */
	private static class ParseFailureException extends Exception {

		private static final long serialVersionUID = -1297581539913013326L;

		public ParseFailureException(String msg) {
			super(msg);
		}
		
		public ParseFailureException() {}
		
	}
	
	/**
	 * For example, app-package "a.b" and name "Desert" give the hash of "a.b.Desert". Two levels
	 * with the same app-package and name share an id.
	 */
	private void makeLevelId(Level level) throws ParseFailureException {
		if (level != null) {
			if (TextUtils.isEmpty(level.mAppPackage) || TextUtils.isEmpty(level.mName)) {
				throw new ParseFailureException("Package or name not specified");
			}
			
			level.mId = (level.mAppPackage + "." + level.mName).hashCode();
		}
	}
	
	/**
	 * Inner class because loadLevelPreview needs the enclosing loader's context.
	 */
	public class Level {
		private int mDifficulty = 257;
		private String mName;
		private String mPreviewName;
		private String mAppPackage;
		private String mPackage;
		/**
		 * The loader never changes this; only setEnabled does.
		 */
		private boolean mEnabled = true;
		public int mId;
		private int mMinVersion;
		/**
		 * Starts with a null referent. The weak reference lets the bitmap be collected, after
		 * which getLevelPreview loads it again.
		 */
		private WeakReference<Bitmap> mPreviewIcon = new WeakReference<Bitmap>(null);
		private ArrayList<Object> mObjects = new ArrayList<Object>();
		private List<String> mConstraints = new ArrayList<String>();
		
		public List<Object> getObjects() { return mObjects; }
		public String getPackage() { return mPackage; }
		public String getAppPackage() { return mAppPackage; }
		public int getId() { return mId; }
		public boolean isEnabled() { return mEnabled; }
		public void setEnabled(boolean enabled) { mEnabled = enabled; }
        public String getName() { return mName; }
        /**
         * May still return null when no preview name or package was given, the package cannot be
         * found, or the bitmap is collected between loading and this get.
         */
        public Bitmap getLevelPreview() {
        	if(mPreviewIcon.get() == null) {
        		loadLevelPreview();
        	}
        	return mPreviewIcon.get();
        }
        
        /**
         * Looks up the preview as a drawable named by the preview tag in the package tag's app,
         * not the app-package. On failure the old reference is left as it is.
         */
        public void loadLevelPreview() {
        	if(mPreviewName != null && mPackage != null) {
        		Resources res = null;
        		try {
    				res = mContext.getPackageManager().getResourcesForApplication(mPackage);
    			} catch (PackageManager.NameNotFoundException e) {
    				e.printStackTrace();
    			}
        		
	        	if (res != null) {
		        	int id = res.getIdentifier(mPreviewName, "drawable", mPackage);
		        	Bitmap icon = BitmapFactory.decodeResource(res, id);
		        	mPreviewIcon = new WeakReference<Bitmap>(icon);
	        	}
        	}
        }
        
        @Override
        public String toString() { return mName; }
        public int getDifficulty() { return mDifficulty; }
        
        /**
         * Inside Level this name hides java.lang.Object, so mObjects and getObjects hold these
         * placed objects.
         */
        public class Object {
        	
        	/**
        	 * Values of staticStructure; an object without a static-structure tag keeps the int
        	 * default NON_STUCTURE.
        	 */
        	public static final int NON_STUCTURE = 0;
        	public static final int NON_COLLIDABLE_STUCTURE = 1;
        	public static final int COLLIDABLE_STRUCTURE = 2;
        	
			public String klass;
			public boolean special;
			public int staticStructure;
			public int structureId;
			/**
			 * args maps each args child tag to its text; shape holds flattened shape keys built by
			 * shapeVal, such as "type_1" or "compound".
			 */
			public Map<String, String> args = new HashMap<String, String>();
			public Map<String, String> shape = new HashMap<String, String>();
        	
        }
        
	}
	
	/**
	 * A node of the tree built by parseQuad: x and y come from a split tag, or are -1 if absent.
	 * objects holds item ids, and each child is keyed by OR-ed side flags, for example LEFT | TOP
	 * = 5.
	 */
	public class SpatialSplit {
		
        public static final int TOP = 1;
        public static final int BOTTOM = 2;
        public static final int LEFT = 4;
        public static final int RIGHT = 8;
		
		public int x;
		public int y;
		
		public List<Integer> objects = new ArrayList<Integer>(2);
		public List<Pair<Integer, SpatialSplit>> splits = new ArrayList<Pair<Integer, SpatialSplit>>(4);
	}
	
	/**
	 * Index 0 gives the bare name, otherwise the name with a suffix: ("width", 2) gives "width_2".
	 */
	private String shapeVal(int index, String name) {
		return name + (index > 0 ? "_" + index : "");
	}
	
	/**
	 * Called with the parser on the quad start tag. A split tag must come before any side or item
	 * tag, since until then there is no current node. Each side tag creates a child and descends
	 * into it, saving the parent on the stack so the matching end tag climbs back.
	 */
	private SpatialSplit parseQuad(XmlPullParser parser, Level.Object currentObject) throws XmlPullParserException, IOException {
		SpatialSplit root = null;
		SpatialSplit currentSplit = null;
		Stack<SpatialSplit> splitStack = new Stack<SpatialSplit>();
		int event = 0;
		String tag = null;
		while (true) {
			event = parser.next();
			if (event == XmlPullParser.START_TAG) {
				tag = parser.getName();
				if (SPLIT_TAG.equalsIgnoreCase(tag)) {
					// -1 marks a coordinate the split tag leaves out.
					int x = -1;
					int y = -1;
					String xs = parser.getAttributeValue(null, X_ATTR);
					String ys = parser.getAttributeValue(null, Y_ATTR);
					if (xs != null) {
						x = Integer.parseInt(xs);
					}
					if (ys != null) {
						y = Integer.parseInt(ys);
					}
					// Only the first split tag creates the root; later ones set the coordinates of
					// whichever node is current, such as a child opened by a side tag.
					if (currentSplit == null) {
						currentSplit = root = new SpatialSplit();
						splitStack.push(currentSplit);
					}
					currentSplit.x = x;
					currentSplit.y = y;
				} else if (LEFT_TAG.equalsIgnoreCase(tag)) {
					SpatialSplit split = new SpatialSplit();
					String section = parser.getAttributeValue(null, SECTION_ATTR);
					if (section == null) {
						// A section value other than the two listed leaves the child unattached,
						// though it is still descended into below.
						currentSplit.splits.add(Pair.create(SpatialSplit.LEFT, split));
					} else if (section.equalsIgnoreCase(TOP_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.LEFT | SpatialSplit.TOP, split));
					} else if (section.equalsIgnoreCase(BOTTOM_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.LEFT | SpatialSplit.BOTTOM, split));
					}
					// Saving the parent here is what lets the end tag restore it with a pop.
					splitStack.push(currentSplit);
					currentSplit = split;
				} else if (RIGHT_TAG.equalsIgnoreCase(tag)) {
					SpatialSplit split = new SpatialSplit();
					String section = parser.getAttributeValue(null, SECTION_ATTR);
					if (section == null) {
						currentSplit.splits.add(Pair.create(SpatialSplit.RIGHT, split));
					} else if (section.equalsIgnoreCase(TOP_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.RIGHT | SpatialSplit.TOP, split));
					} else if (section.equalsIgnoreCase(BOTTOM_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.RIGHT | SpatialSplit.BOTTOM, split));
					}
					splitStack.push(currentSplit);
					currentSplit = split;
				} else if (TOP_TAG.equalsIgnoreCase(tag)) {
					SpatialSplit split = new SpatialSplit();
					String section = parser.getAttributeValue(null, SECTION_ATTR);
					if (section == null) {
						currentSplit.splits.add(Pair.create(SpatialSplit.TOP, split));
					} else if (section.equalsIgnoreCase(LEFT_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.TOP | SpatialSplit.LEFT, split));
					} else if (section.equalsIgnoreCase(RIGHT_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.TOP | SpatialSplit.RIGHT, split));
					}
					splitStack.push(currentSplit);
					currentSplit = split;
				} else if (BOTTOM_TAG.equalsIgnoreCase(tag)) {
					SpatialSplit split = new SpatialSplit();
					String section = parser.getAttributeValue(null, SECTION_ATTR);
					if (section == null) {
						currentSplit.splits.add(Pair.create(SpatialSplit.BOTTOM, split));
					} else if (section.equalsIgnoreCase(LEFT_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.BOTTOM | SpatialSplit.LEFT, split));
					} else if (section.equalsIgnoreCase(RIGHT_TAG)) {
						currentSplit.splits.add(Pair.create(SpatialSplit.BOTTOM | SpatialSplit.RIGHT, split));
					}
					splitStack.push(currentSplit);
					currentSplit = split;
				} else if (ITEM_TAG.equalsIgnoreCase(tag)) {
					String id = parser.getAttributeValue(null, ID_ATTR);
					if (id != null) {
						int objectIndex = Integer.parseInt(id);
						// A non-numeric id throws NumberFormatException out of this method.
						currentSplit.objects.add(objectIndex);
					}
				}
			} else if (event == XmlPullParser.END_TAG) {
				tag = parser.getName();
				if (LEFT_TAG.equalsIgnoreCase(tag) || RIGHT_TAG.equalsIgnoreCase(tag) || TOP_TAG.equalsIgnoreCase(tag) || BOTTOM_TAG.equalsIgnoreCase(tag)) {
					currentSplit = splitStack.pop();
				}
			}
			// tag keeps the last start or end tag name, so the loop stops at the first tag named
			// quad after entry, normally the closing one.
			if (QUAD_TAG.equalsIgnoreCase(tag)) {
				break;
			}
		}
		return root;
	}
	
}
