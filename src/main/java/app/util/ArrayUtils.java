/*
 * Linear membership tests that treat a null array as empty. containsObject compares with
 * Objects.equals, so a null element matches a null value.
 */
package app.util;

import java.util.Objects;

public final class ArrayUtils {

    public static boolean contains(int[] array, int value) {
        if (array != null) {
	        for (int v : array) {
		        if (v == value) {
			        return true;
		        }
	        }
        }
        return false;
    }

	public static <T> boolean containsObject(T[] array, T value) {
		if (array != null) {
			for (T v : array) {
				if (Objects.equals(v, value)) {
					return true;
				}
			}
		}
		return false;
	}
}
