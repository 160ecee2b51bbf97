// Stand-in for Firebase Realtime Database: turns written values and beans into tree nodes, and read values into
// the asked class, as Firebase's class mapper does (properties from public getters and fields; set by setter or field).
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Mapper {
    private Mapper() {
    }

    static Object toNode(Object o) {
        if (o == null || o instanceof String || o instanceof Boolean) return o;
        if (o instanceof Number) return Node.num((Number) o);
        if (o instanceof Enum) return ((Enum<?>) o).name();
        if (o.getClass().isArray()) throw new DatabaseException("Serializing Arrays is not supported, please use Lists instead");
        Map<String, Object> m = new HashMap<>();
        if (o instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) o;
            // A lone ServerValue.TIMESTAMP map becomes this machine's clock time as soon as it is
            // written, where Firebase keeps the placeholder and the server fills in its own time.
            if (in.size() == 1 && "timestamp".equals(in.get(".sv"))) return System.currentTimeMillis();
            for (Map.Entry<?, ?> e : in.entrySet()) {
                if (!(e.getKey() instanceof String)) throw new DatabaseException("Maps with non-string keys are not supported");
                Node.put(m, Node.key((String) e.getKey()), toNode(e.getValue()));
            }
        } else if (o instanceof Collection) {
            int i = 0;
            for (Object e : (Collection<?>) o) Node.put(m, String.valueOf(i++), toNode(e));
        } else {
            try {
                // Getters and fields are chosen by name alone. The @Exclude and @PropertyName
                // annotations, which Firebase's mapper honors, are ignored here, both when writing
                // and, below, when reading.
                for (Method g : o.getClass().getMethods()) if (isGetter(g)) Node.put(m, name(g.getName()), toNode(g.invoke(o)));
                for (Field f : o.getClass().getFields()) if (isField(f)) Node.put(m, f.getName(), toNode(f.get(o)));
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Could not serialize " + o.getClass().getName() + ": " + e, e);
            }
        }
        return m.isEmpty() ? null : m;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object to(Object o, Type type) {
        if (type instanceof ParameterizedType) {
            Class<?> raw = (Class<?>) ((ParameterizedType) type).getRawType();
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            if (o != null && List.class.isAssignableFrom(raw)) {
                if (!(o instanceof List)) throw fail(o, raw.getName());
                List<Object> l = new ArrayList<>();
                for (Object e : (List<?>) o) l.add(to(e, args[0]));
                return l;
            }
            if (o != null && Map.class.isAssignableFrom(raw)) {
                if (!(o instanceof Map)) throw fail(o, raw.getName());
                Map<String, Object> m = new HashMap<>();
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) m.put((String) e.getKey(), to(e.getValue(), args[1]));
                return m;
            }
            type = raw;
        }
        if (o == null || !(type instanceof Class)) return o;
        Class<?> c = (Class<?>) type;
        if (c == String.class) {
            if (o instanceof String) return o;
            throw fail(o, "String");
        }
        if (c == Boolean.class || c == boolean.class) {
            if (o instanceof Boolean) return o;
            throw fail(o, "boolean");
        }
        if (c == Integer.class || c == int.class || c == Long.class || c == long.class
                || c == Double.class || c == double.class || c == Float.class || c == float.class) {
            if (!(o instanceof Number)) throw fail(o, c.getSimpleName());
            Number n = (Number) o;
            if (c == Long.class || c == long.class) return n.longValue();
            if (c == Double.class || c == double.class) return n.doubleValue();
            if (c == Float.class || c == float.class) return n.floatValue();
            if (n.doubleValue() < Integer.MIN_VALUE || n.doubleValue() > Integer.MAX_VALUE)
                throw new DatabaseException("Numeric value out of 32-bit integer range: " + n + ". Did you mean to use a long or double instead of an int?");
            return n.intValue();
        }
        // An unknown enum name makes Enum.valueOf throw IllegalArgumentException, where Firebase
        // throws a DatabaseException.
        if (c.isEnum() && o instanceof String) return Enum.valueOf((Class) c, (String) o);
        if (c.isInstance(o)) return o;
        if (!(o instanceof Map)) throw new DatabaseException("Can't convert object of type " + o.getClass().getName() + " to type " + c.getName());
        return bean((Map<?, ?>) o, c);
    }

    private static Object bean(Map<?, ?> values, Class<?> c) {
        try {
            Constructor<?> k = c.getDeclaredConstructor();
            k.setAccessible(true);
            Object bean = k.newInstance();
            Set<String> known = new HashSet<>();
            for (Method g : c.getMethods()) if (isGetter(g)) known.add(name(g.getName()));
            for (Field f : c.getFields()) if (isField(f)) known.add(f.getName());
            for (Map.Entry<?, ?> e : values.entrySet()) {
                String p = (String) e.getKey();
                // Keys with no matching property are skipped without a word, where Firebase logs a
                // warning that names the missing setter or field.
                if (known.contains(p)) setProperty(bean, c, p, e.getValue());
            }
            return bean;
        } catch (NoSuchMethodException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor.");
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Could not deserialize " + c.getName() + ": " + e, e);
        }
    }

    private static void setProperty(Object bean, Class<?> c, String p, Object value) throws ReflectiveOperationException {
        for (Class<?> x = c; x != null && x != Object.class; x = x.getSuperclass()) {
            for (Method m : x.getDeclaredMethods()) {
                if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && m.getReturnType() == void.class
                        && !Modifier.isStatic(m.getModifiers()) && name(m.getName()).equals(p)) {
                    m.setAccessible(true);
                    m.invoke(bean, to(value, m.getGenericParameterTypes()[0]));
                    return;
                }
            }
        }
        for (Class<?> x = c; x != null && x != Object.class; x = x.getSuperclass()) {
            for (Field f : x.getDeclaredFields()) {
                if (f.getName().equals(p) && isField(f)) {
                    f.setAccessible(true);
                    f.set(bean, to(value, f.getGenericType()));
                    return;
                }
            }
        }
    }

    private static boolean isGetter(Method m) {
        String n = m.getName();
        return (n.startsWith("get") || n.startsWith("is")) && !n.equals("getClass") && m.getParameterTypes().length == 0
                && m.getReturnType() != void.class && !Modifier.isStatic(m.getModifiers()) && !m.isBridge();
    }

    private static boolean isField(Field f) {
        return !Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers());
    }

    // getName -> name, isAccessStatus -> accessStatus, getURL -> url (the leading capitals are lower-cased).
    private static String name(String method) {
        char[] c = method.substring(method.startsWith("is") ? 2 : 3).toCharArray();
        for (int i = 0; i < c.length && Character.isUpperCase(c[i]); i++) c[i] = Character.toLowerCase(c[i]);
        return new String(c);
    }

    private static DatabaseException fail(Object o, String to) {
        return new DatabaseException("Failed to convert value of type " + o.getClass().getName() + " to " + to);
    }
}
