/*
 * Wraps JDK reflection so that callers can chain a class lookup, a member lookup and a read or
 * call without try blocks. Each step takes the previous step's null: findMethod checks for a null
 * class itself, and findField lets the resulting exception fall into its catch.
 */
package app.transition;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection lookups for the transition helpers. A lookup that fails gives null; a read or call
 * through a null or failing member gives the default value passed in.
 */
class ReflectUtil {

    static Class findClass(String name) {
        try {
            return Class.forName(name);
        } catch (Throwable e) {
            return null;
        }
    }

    static Method findMethod(Class cls, String name, Class... args) {
        if (cls == null) return null;
        try {
            // getDeclaredMethod sees only members declared on cls itself, not inherited ones;
            // setAccessible lets private members be used.
            Method method = cls.getDeclaredMethod(name, args);
            method.setAccessible(true);
            return method;
        } catch (Throwable e) {
            return null;
        }
    }

    static Field findField(Class cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable e) {
            return null;
        }
    }

    static Object getFieldValue(Object target, Object defaultValue, Field field) {
        if (field == null) return defaultValue;
        try {
            // For a static field the target may be null.
            return field.get(target);
        } catch (Throwable e) {
            return defaultValue;
        }
    }

    static Object invokeMethod(Object target, Object defaultValue, Method method, Object... args) {
        if (method == null) return defaultValue;
        try {
            // An exception thrown by the called method arrives wrapped in
            // InvocationTargetException and also yields the default.
            return method.invoke(target, args);
        } catch (Throwable e) {
            return defaultValue;
        }
    }
}
