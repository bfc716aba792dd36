/*
 * Looks up a method first among public ones, inherited ones included, then among those declared on
 * the class itself, and invokes it with access checks turned off. Both the lookup and the call log
 * failures and return null.
 */
package app.util;

import java.lang.reflect.Method;

public class ReflectUtils {

    public static Method getMethod(Class clazz, String methodName, Class... parameterTypes){
        try {
           return clazz.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            EngineLog.errorWithThrowable("ReflectUtils", "getMethod: ", e);
        }
        try {
            return clazz.getDeclaredMethod(methodName, parameterTypes);
        } catch (Exception e) {
            EngineLog.errorWithThrowable("ReflectUtils", "getMethod: ", e);
            return null;
        }
    }

    public static Object invokeMethod(Object obj, Method method, Object... args){
        try {
            method.setAccessible(true);
            // Null is returned both for a failed call and for a method that returns void or null.
            return method.invoke(obj, args);
        } catch (Exception e) {
            EngineLog.errorWithThrowable("ReflectUtils", "invokeMethod: ", e);
            return null;
        }
    }
}
