/*
 * Reflection helpers for reading a static int field, calling SystemProperties.get and invoking an
 * instance method by name. Each catches every exception, logs it and returns a fallback: -1, the
 * given default or null.
 */
package app.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    /**
     * setAccessible lets private fields be read. A field that does not hold an Integer fails the
     * cast and gives -1, so a stored -1 cannot be told apart from a failure.
     */
    public static int getStaticIntField(String className, String fieldName) {
        try {
            Class clazz = Class.forName(className);
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (Integer) field.get(null);
        } catch (Exception ex) {
            EngineLog.errorWithThrowable("ReflectUtil", "getField Error : ", ex);
            return -1;
        }
    }

    private static Method getDeclaredMethodAccessible(Class<?> cls, String methodName, Class<?>... classArr) throws NoSuchMethodException {
        Method method = cls.getDeclaredMethod(methodName, classArr);
        method.setAccessible(true);
        return method;
    }

    /**
     * Defaults to "", which EngineLog's debug switch depends on when the property is unset or
     * cannot be read.
     */
    public static String getSystemProperty(String key) {
        return getSystemProperty(key, "");
    }

    public static String getSystemProperty(String key, String defValue) {
        try {
            return (String) getDeclaredMethodAccessible(Class.forName("android.os.SystemProperties"), "get", new Class[]{String.class, String.class}).invoke(null, new Object[]{key, defValue});
        } catch (Exception e) {
            EngineLog.warning("ReflectUtil", "getSystemProperties exception, e = " + e);
            return defValue;
        }
    }

    public static Object invokeMethod(Object object, String function, Object... args) {
        Object invoke = null;
        try {
            Class<?> c = object.getClass();
            // A null args array calls the no-argument method. Calling with no varargs passes an
            // empty array instead, which looks up the same method through the loop path.
            if (args == null) {
                return c.getDeclaredMethod(function, new Class[0]).invoke(object, new Object[0]);
            }
            Class[] argsClass = new Class[args.length];
            for (int i = 0; i < argsClass.length; i++) {
                // Parameter types come from the arguments' runtime classes, and getDeclaredMethod
                // needs an exact match on the object's own class. A method taking int does not
                // match an Integer argument, and a null argument throws; either case leads to a
                // null return.
                argsClass[i] = args[i].getClass();
            }
            Method method = null;
            try {
                method = c.getDeclaredMethod(function, argsClass);
            } catch (NoSuchMethodException e) {
                c.getSuperclass();
            }
            if (method != null) {
                invoke = method.invoke(object, args);
            }
            return invoke;
        } catch (Exception e2) {
            EngineLog.errorWithThrowable("ReflectUtil", "processFun", e2);
            return null;
        }
    }
}
