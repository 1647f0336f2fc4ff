/*
 * Calls a named method by reflection, including private ones, and turns any failure into an
 * unchecked exception after logging it.
 */
package com.zenvevia.util;

import android.util.Log;

import java.lang.reflect.Method;

public class ReflectUtils {
	public static Object invokeMethod(Class<?> clazz, Object obj, String methodName, Class<?>[] argsClass, Object[] args) {
	    try {  
	        // Only methods declared on clazz itself are found, not inherited ones; a miss throws
	        // and ends in the catch below.
	        Method method = clazz.getDeclaredMethod(methodName, argsClass);
	        
	        Object result = null;
	        if (method != null) {
	            if (!method.isAccessible()) {
	            	method.setAccessible(true);
	            }
	            result = method.invoke(obj, args);
	        }
	
	        return result;
	    } catch (Exception e) {  
	    	Log.w("BackupRestoreService/ReflectUtils", "Exception occured when invoke method", e);
	        throw new RuntimeException("Exception occured when invoke method", e);  
	    }  
	}
	
	/**
	 * Uses obj's runtime class, so obj must be non-null, and a method declared only on a
	 * superclass is not found.
	 */
	public static Object invokeMethodOnObject(Object obj, String methodName, Class<?>[] argsClass, Object[] args) {
		return invokeMethod(obj.getClass(), obj, methodName, argsClass, args);
	}
}
