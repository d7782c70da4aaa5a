/*
 * Static helpers that turn level-object argument strings into typed values. They throw
 * ParseException when a required key is absent or the text does not parse, while a null or empty
 * string yields 0, 0.0 or false. parseTextureId looks up a field by case-insensitive name on the
 * given object's class through reflection.
 */
package se.evtaro.tanks.level;

import android.text.TextUtils;

import java.lang.reflect.Field;

public class ArgsParser {
	private static final String LOG_TAG = "ProTanks/ArgsParser";
	public static class ParseException extends Exception {
		private static final long serialVersionUID = 2330188369468304318L;
		public ParseException(String message) {
			super(message);
		}
	}
	public static float parseFloat(String arg) throws ParseException {
		float value = 0.0f;		
		if (!TextUtils.isEmpty(arg)) {
			try {
				value = Float.parseFloat(arg);
			} catch (NumberFormatException e) {
				try {
					value = (float) Integer.parseInt(arg);
				} catch (NumberFormatException integerParseException) {
					throw new ParseException("Failed to parse args, " + arg + ", as a float");
				}
			}
		}
		return value;
	}
	public static float parseFloat(LevelLoader.Level.Object o,String arg) throws ParseException {
		// Only the key's presence is required; a present key with an empty value returns 0.0
		// rather than failing.
		if (!o.args.containsKey(arg)) {
			throw new ParseException("Argument, " + arg + ", not found");
		}
		return parseFloat(o.args.get(arg));
	}
	/**
	 * Reads the matched field with a null instance, so only a static int field succeeds; only the
	 * object's own class is searched, not its superclasses. Access or type errors print a trace
	 * and the search continues, ending in ParseException if no field succeeds.
	 */
	public static int parseTextureId(Object drawable, String name) throws ParseException {
		Class<?> c = drawable.getClass();
		Field[] fields = c.getDeclaredFields();
		for (Field f : fields) {
			if (f.getName().equalsIgnoreCase(name)) {
				try {
					return f.getInt(null);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		throw new ParseException("Argument, " + name + ", not found");
	}
	public static int parseInteger(LevelLoader.Level.Object o,String arg) throws ParseException {
		if (!o.args.containsKey(arg)) {
			throw new ParseException("Argument, " + arg + ", not found");
		}
		return parseInteger(o.args.get(arg));
	}
	/**
	 * For example, "12" gives 12, "1.5" throws ParseException and null or "" gives 0.
	 */
	public static int parseInteger(String arg) throws ParseException {
		int value = 0;
		if (!TextUtils.isEmpty(arg)) {
			try {
				value = Integer.parseInt(arg);
			} catch (NumberFormatException integerParseException) {
				throw new ParseException("Failed to parse args, " + arg + ", as a int");
			}
		}
		return value;
	}
	/**
	 * Never throws: only "true", in any letter case, gives true, and every other string gives
	 * false.
	 */
	public static boolean parseBoolean(String arg) {
		boolean value = false;
		if (!TextUtils.isEmpty(arg)) {
			value = Boolean.parseBoolean(arg);
		}
		return value;
	}
}
