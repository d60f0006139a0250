package cn.talletia.recorder;

import android.util.Log;

import java.lang.reflect.Method;

/**
 * Looks fields and methods up by name, for platform members that not every device has.
 */
public class Reflect {

    /**
     * The value of a static int field, or -1 when the class has no such field.
     */
    public static int getInt(Class<?> cls, String name) {
        try {
            return cls.getField(name).getInt(null);
        } catch (Exception e) {
            Log.d("Reflect", "no field " + name);
            return -1;
        }
    }

    public static boolean hasMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
        try {
            cls.getMethod(name, parameterTypes);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The public method of target's class, or null when it has none.
     */
    public static Method getMethod(Object target, String name, Class<?>... parameterTypes) {
        try {
            return target.getClass().getMethod(name, parameterTypes);
        } catch (Exception e) {
            Log.d("Reflect", "no method " + name);
            return null;
        }
    }

    /**
     * The method's result, or null when the call fails.
     */
    public static Object invoke(Object target, Method method, Object... args) {
        try {
            return method.invoke(target, args);
        } catch (Exception e) {
            Log.d("Reflect", "invoke failed: " + method, e);
            return null;
        }
    }
}
