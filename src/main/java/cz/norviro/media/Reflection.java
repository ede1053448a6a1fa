/*
 * Calls a public method, declared or inherited, by name, choosing parameter types from the
 * arguments' runtime classes.
 */
package cz.norviro.media;

import java.lang.reflect.Method;

public final class Reflection {
	private Reflection() {
		// Do nothing
	}

	public static Object callMethod(Object obj, String method, Object... params) throws NoSuchMethodException {
		// Lookup needs exact types, so arguments must be non-null, and a subclass argument won't
		// match a supertype parameter.
		Method m = obj.getClass().getMethod(method, getTypes(params));
		try {
			m.setAccessible(true);
			return m.invoke(obj, params);
		} catch (Exception ex) {
			// Any failure of the call, including an exception thrown by the target, is reported as
			// NoSuchMethodException.
			throw new NoSuchMethodException(ex.getMessage());
		}
	}
	
	private static Class<?>[] getTypes(Object... params) {
		Class<?>[] ret = new Class<?>[params.length];
		for (int i=0;i < ret.length;i++) {
			// Boxed Integer, Boolean, Long, Byte and Short map to primitives, so 5L finds a long
			// parameter; other values use their own class.
			if (params[i] instanceof Integer) {
				ret[i] = Integer.TYPE;
			} else if (params[i] instanceof Boolean) {
				ret[i] = Boolean.TYPE;
			} else if (params[i] instanceof Long) {
				ret[i] = Long.TYPE;
			} else if (params[i] instanceof Byte) {
				ret[i] = Byte.TYPE;
			} else if (params[i] instanceof Short) {
				ret[i] = Short.TYPE;
			} else {
				ret[i] = params[i].getClass();
			}
		}
		return ret;
	}
}
