/*
 * Compares two values so that two nulls are equal and null against non-null is unequal.
 */
package com.mivorio.dev453956.app912160;

/**
 * Null-safe comparison used when two playlists are compared field by field.
 */
public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
}
