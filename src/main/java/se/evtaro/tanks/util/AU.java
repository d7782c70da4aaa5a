/*
 * Static array helpers that take their behaviour through callback interfaces. They cover linear
 * search by equals, by reference or by predicate, in-place and copying map, and a left fold. The
 * search methods return -1 when nothing matches.
 */
package se.evtaro.tanks.util;

import java.lang.reflect.Array;

public class AU {
	public static interface Predicate <T> extends Function<T, Boolean> { }
	public static interface Function <T, U> { public U call(T param); }
	public static interface Function2 <T, U, V> { public V call(T a, U r); }

	/**
	 * Calls equals on each element, so a null element before a match throws NullPointerException;
	 * a null value is allowed.
	 */
	public static <T> int indexOfEq(T[] array, T value) {
		for(int i=0; i<array.length; ++i)
			if(array[i].equals(value)) return i;
		return -1;
	}

	public static <T> int indexOfRef(T[] array, T value) {
		for(int i=0; i<array.length; ++i)
			if(array[i]==value) return i;
		return -1;
	}

	public static <T> int indexOf(T[] array, Predicate<T> func) {
		for(int i=0; i<array.length; ++i)
			if(func.call(array[i]))
				return i;
		return -1;
	}

	public static <T> void map(T[] array, Function<T, T> func) {
		for(int i=0; i<array.length; ++i)
			array[i] = func.call(array[i]);
	}

	@SuppressWarnings("unchecked")
	public static <T, U> U[] map(T[] from, U[] to, Function<T, U> func) {
		if(from != null && to != null) {
			// A target shorter than the source is replaced by a new array of the same component
			// type. For example, from length 3 and to length 2 gives a new length-3 array. Slots
			// beyond from.length keep their old values.
			if(to.length < from.length)
				to = (U[])Array.newInstance(to.getClass().getComponentType(), from.length);
			for(int i=0; i<from.length; ++i)
				to[i] = func.call(from[i]);
			return to;
		}
		return null;
	}

	/**
	 * Passes the accumulator through func(elem, acc) in array order. A null array or func returns
	 * last unchanged.
	 */
	public static <T, U> U fold(T[] array, U last, Function2<T, U, U> func) {
		if(array != null && func != null) {
			U ret = last;
			for(T elem: array)
				ret = func.call(elem, ret);
			return ret;
		}
		return last;
	}
}
