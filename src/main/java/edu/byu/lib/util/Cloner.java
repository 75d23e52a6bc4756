/*
 * Makes a best-effort deep copy of an object graph, choosing a strategy in clone from the object's
 * runtime type and recursing into array slots, collection elements and map entries. Strings and
 * boxed Integer, Long, Double, Float and Boolean values are shared. Object arrays are copied slot
 * by slot, while other arrays and Serializable objects make a serialize and deserialize round
 * trip. Cloneable objects use their public clone method, found by reflection and cached per class.
 * When no copy can be made, the original object is returned instead of an exception.
 */
package edu.byu.lib.util;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Cloner {
    /**
     * Holds only classes whose public clone method was found, so a class without one is looked up
     * again on every call.
     */
    private static Map<Class<?>, Method> cloneMethodMap = new ConcurrentHashMap<>();

    /**
     * Returns null when the class has no public no-argument clone method or the lookup is denied.
     */
    private static Method getCloneMethod(Class<?> clazz) {
        Method cloneMethod = cloneMethodMap.get(clazz);
        if (cloneMethod == null) {
            try {
                cloneMethod = clazz.getMethod("clone");
                cloneMethodMap.put(clazz, cloneMethod);
            } catch (SecurityException | NoSuchMethodException e) {
                // ignore
            }
        }
        return cloneMethod;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cloneArray(T obj) {
        Object[] tmpObj = (Object[]) obj;
        // The array's own clone keeps its runtime component type, so a String[] stays a String[]
        // before each slot gets its own deep copy.
        Object[] tmpClone = tmpObj.clone(); // shallow copy
        for (int i = 0; i < tmpObj.length; i++) {
            tmpClone[i] = clone(tmpObj[i]);
        }
        T clone = (T) tmpClone;
        return clone;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cloneCloneable(T obj) {
        T clone = obj;
        Method cloneMethod = getCloneMethod(obj.getClass());
        if (cloneMethod != null) {
            try {
                clone = (T) cloneMethod.invoke(obj);
            } catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e) {
                // ignore
            }
        }
        // A missing or failing clone method leaves clone equal to obj, and returning here keeps
        // the original from being cleared below.
        if (clone == obj) {
            // no copy was made, leave the original untouched
            return clone;
        }
        if (obj instanceof Collection) {
            Collection<Object> colObj = (Collection<Object>) obj;
            Collection<Object> colClone = (Collection<Object>) clone;
            // The clone method may share the original's elements, so the copy is emptied and
            // refilled with deep copies while keeping its concrete class.
            colClone.clear();
            for (Object element : colObj) {
                colClone.add(clone(element));
            }
        } else if (obj instanceof Map) {
            // clear the map
            Map<Object, Object> mapObj = (Map<Object, Object>) obj;
            Map<Object, Object> mapClone = (Map<Object, Object>) clone;
            mapClone.clear();
            for (Map.Entry<Object, Object> entry : mapObj.entrySet()) {
                mapClone.put(clone(entry.getKey()), clone(entry.getValue()));
            }
        }
        return clone;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cloneCollection(T obj) {
        //default to pointing toward the origin object, in case of failure to create
        //a new instance of the collection, we at least will have pointed back to the orig object
        Collection<Object> colObj = (Collection<Object>) obj;
        Collection<Object> colClone = colObj;
        try {
            // Needs an accessible no-argument constructor; if that fails, the original collection
            // itself is returned.
            colClone = (Collection<Object>) colObj.getClass().newInstance();
            for (Object element : colObj) {
                colClone.add(clone(element));
            }
        } catch (InstantiationException | IllegalAccessException e) {
            // ignore
        }
        T clone = (T) colClone;
        return clone;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cloneSerializable(T obj) {
        T clone = obj;
        try {
            // A failure in the round trip leaves the original object as the result.
            clone = (T) Serializer.deserialize(Serializer.serialize((Serializable) obj));
        } catch (ClassNotFoundException | IOException e) {
            // ignore
        }
        return clone;
    }

    public static <T> T clone(T obj) {
        if (obj == null) {
            return null;
        } else if (obj instanceof String 
                || obj instanceof Integer 
                || obj instanceof Boolean 
                || obj instanceof Long 
                || obj instanceof Double 
                || obj instanceof Float) {
        } else if (obj instanceof Object[]) {
            return cloneArray(obj);
        } else if (obj.getClass().isArray()) {
            // Primitive arrays have no public clone method, but are Serializable.
            return cloneSerializable(obj);
        } else if (obj instanceof Cloneable) {
            return cloneCloneable(obj);
        } else if (obj instanceof Collection) {
            return cloneCollection(obj);
        } else if (obj instanceof Serializable) {
            return cloneSerializable(obj);
        }
        // Immutable values and objects that match no strategy fall through to here and are shared
        // rather than copied.
        return obj;
    }

}
