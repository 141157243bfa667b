/*
 * Reflection-based binary serializer: toStream writes the runtime class name and then the object's
 * state, and fromStream reads the name, loads the class with Class.forName and rebuilds the
 * instance field by field. read and write are mirror images that dispatch on the declared type, so
 * every encoding choice made on one side must be matched on the other. Fields come from
 * getOrderedFields, which walks the superclass chain and sorts by name so both sides use the same
 * order. Field lists and constructors are cached in static maps keyed by class, and bitmaps travel
 * as length-prefixed PNG bytes rather than as fields.
 */
package net.dorroria.ccps.cache;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.dorroria.ccps.graphics.Bitmap;
import net.dorroria.ccps.graphics.GraphicsFactory;
import net.dorroria.ccps.log.Logger;
import net.dorroria.ccps.log.LoggerFactory;

public class GenericObjectSerializer {

    private static final Logger LOG = LoggerFactory.IMPL;

    /**
     * Per-class lists of persistent fields sorted by name; each list is built at most once, under
     * this map's lock in getOrderedFields.
     */
    private static Map<Class<?>, List<Field>> fieldMap = new ConcurrentHashMap<Class<?>, List<Field>>();

    /**
     * No-argument constructors already made accessible, keyed by the class they build; only
     * top-level and static nested classes are stored here.
     */
    private static Map<Class<?>, Constructor<?>> constructorMap = new HashMap<Class<?>, Constructor<?>>();

    private static GenericObjectSerializer instance = new GenericObjectSerializer();

    public static GenericObjectSerializer getInstance() {
        return instance;
    }

    // interface methods

    public final void toStream(final Object obj, final OutputStream out) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(out);
        // The class name goes first, in the String encoding (an int length, then the chars), so
        // fromStream can load the class before it reads anything else.
        write(dataOut, obj.getClass().getName(), String.class, null);

        // A top-level Bitmap uses the Bitmap encoding, which includes its presence byte. Any other
        // top-level object gets no presence byte, which matches fromBytes reading its fields
        // directly.
        if (obj instanceof Bitmap) {
            write(dataOut, obj, Bitmap.class, null);
            return;
        }
        else {
            writeObject(obj, dataOut);
        }
    }

    private void writeObject(final Object obj, DataOutputStream out) throws IOException {
        writeFields(obj, obj.getClass(), out);
    }

    private void writeFields(final Object obj, final Class<?> cls, DataOutputStream out) throws IOException {
        List<Field> fieldList = getOrderedFields(cls);

        for (Field f : fieldList) {
            try {
                // Each value is encoded by the field's declared class, not its runtime class. The
                // generic type is passed along so that collection and map element classes can be
                // resolved from the field declaration.
                write(out, f.get(obj), f.getType(), f.getGenericType());
            }
            catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                // Reflection and nested failures become an IOException; whatever was written
                // before the failing field stays in the stream.
                throw new IOException(e.getMessage(), e);
            }
        }
    }

    public final Object fromStream(final InputStream in) throws IOException, ClassNotFoundException {
        DataInputStream dataIn = new DataInputStream(in);
        Object nameObject = read(dataIn, String.class, null);
        String className = (nameObject == null ? null : nameObject.toString());
        // The named class must be loadable here, because fromBytes reads fields by this class's
        // own field layout.
        return fromBytes(dataIn, Class.forName(className));
    }

    private Object fromBytes(final DataInputStream in, final Class<?> objClass) {
        Object o = null;

        // Mirrors the Bitmap branch of toStream; a failure is logged and null is returned.
        if (objClass == Bitmap.class) {
            try {
                o = read(in, objClass, null);
            }
            catch (Exception e) {
                LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
            }
        }
        else {
            try {
                Class<?> enclosingClass = objClass.getEnclosingClass();
                Constructor<?> c;

                // Top-level and static nested classes are built with their declared no-argument
                // constructor, which is looked up once and cached. A non-static inner class
                // instead needs a freshly built instance of its enclosing class.
                if (enclosingClass == null || Modifier.isStatic(objClass.getModifiers())) {
                    c = constructorMap.get(objClass);

                    if (c == null) {
                        // Checked again under the lock so two threads do not both look up and
                        // store the constructor.
                        synchronized (constructorMap) {
                            c = constructorMap.get(objClass);
                            if (c == null) {
                                c = objClass.getDeclaredConstructor();
                                c.setAccessible(true);
                                constructorMap.put(objClass, c);
                            }
                        }
                    }

                    o = c.newInstance();
                }
                else {
                    // Inner (non-static) classes need an instance of the enclosing class.
                    c = enclosingClass.getDeclaredConstructor();
                    c.setAccessible(true);
                    Object enclosingObj = c.newInstance();
                    // The inner class's constructor is the one taking the enclosing class as its
                    // parameter; the enclosing object is created anew each time and is not cached.
                    c = objClass.getDeclaredConstructor(enclosingClass);
                    c.setAccessible(true);
                    o = c.newInstance(enclosingObj);
                }

            }
            catch (Exception e) {
                // A construction failure does not stop reading: o becomes null, but the fields
                // below are still consumed, so the stream ends up after this object and the caller
                // receives null.
                LOG.error(GenericObjectSerializer.class, e.getMessage() + " (" + objClass.getName() + ")", e);
                o = null;
            }

            // This is the same list, in the same order, that the writer used, so each read lines
            // up with its matching write.
            List<Field> fieldList = getOrderedFields(objClass);

            for (Field f : fieldList) {
                try {
                    Object thisObject = read(in, f.getType(), f.getGenericType());
                    if (o != null) {
                        f.set(o, thisObject);
                    }
                }
                catch (Exception e) {
                    LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                    // A failure while reading any field abandons the whole object, and the stream
                    // is left part-way through it.
                    return null;
                }
            }
        }

        return o;
    }

    /**
     * Returns the cached list when there is one, otherwise builds it under the lock. Example: a
     * class with fields b and a, whose superclass has field c, yields the order a, b, c.
     */
    private List<Field> getOrderedFields(Class<?> cls) {
        List<Field> fieldList = fieldMap.get(cls);
        if (fieldList == null) {
            synchronized (fieldMap) {
                fieldList = fieldMap.get(cls);
                if (fieldList == null) {
                    fieldList = new ArrayList<Field>();
                    populateFieldList(cls, fieldList);
                    // Sorting by name gives writer and reader the same order whatever order
                    // reflection reports. Collections.sort is stable, so a superclass field and a
                    // subclass field with the same name keep superclass-first order.
                    Collections.sort(fieldList, new Comparator() {

                        @Override
                        public final int compare(Object obj1, Object obj2) {
                            Field field1 = (Field) obj1;
                            Field field2 = (Field) obj2;
                            return field1.getName().compareTo(field2.getName());
                        }

                    });
                    fieldMap.put(cls, fieldList);
                }
            }
        }
        return fieldList;
    }

    private void populateFieldList(Class<?> cls, List<Field> fieldList) {
        Class<?> superClass = cls.getSuperclass();
        // Superclass fields are collected first, recursing up to but not including Object.
        if (superClass != null && superClass != Object.class) {
            populateFieldList(superClass, fieldList);
        }
        Field[] declaredFieldList = cls.getDeclaredFields();
        if (declaredFieldList != null && declaredFieldList.length > 0) {
            int fieldListLength = declaredFieldList.length;
            for (int i = 0; i < fieldListLength; ++i) {
                Field f = declaredFieldList[i];
                // Synthetic, transient and static fields are never serialized; the remaining
                // fields are made accessible so private fields can be read and set.
                if (!f.isSynthetic() && !Modifier.isTransient(f.getModifiers())
                        && !Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fieldList.add(f);
                }
            }
        }
    }

    /**
     * Decodes one value of the given declared class. Primitives are read bare. Boxed types,
     * arrays, collections, maps, bitmaps, enums and other objects start with a presence byte in
     * which 0 means null, while strings use a length of -1 for null. genericType is consulted only
     * for collections and maps.
     */
    private Object read(final DataInputStream in, final Class<?> type, final Type genericType) throws IOException {
        Object obj;

        if (type == byte.class) {
            obj = in.readByte();
        }
        else if (type == Byte.class) {
            // Any non-zero presence byte counts as present; write always emits 1.
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readByte();
            }
        }
        else if (type == char.class) {
            obj = in.readChar();
        }
        else if (type == Character.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readChar();
            }
        }
        else if (type == boolean.class) {
            obj = in.readBoolean();
        }
        else if (type == Boolean.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readBoolean();
            }
        }
        else if (type == double.class) {
            obj = in.readDouble();
        }
        else if (type == Double.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readDouble();
            }
        }
        else if (type == float.class) {
            obj = in.readFloat();
        }
        else if (type == Float.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readFloat();
            }
        }
        else if (type == int.class) {
            obj = in.readInt();
        }
        else if (type == Integer.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readInt();
            }
        }
        else if (type == long.class) {
            obj = in.readLong();
        }
        else if (type == Long.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readLong();
            }
        }
        else if (type == short.class) {
            obj = in.readShort();
        }
        else if (type == Short.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                obj = in.readShort();
            }
        }
        else if (type == String.class) {
            // The length counts chars, each stored as two bytes, so "hi" takes 4 bytes of length
            // plus 4 bytes of chars. A length of 0 gives an empty string without reading anything
            // more.
            int length = in.readInt();
            if (length < 0) {
                obj = null;
            }
            else if (length == 0) {
                obj = "";
            }
            else {
                final char[] chars = new char[length];
                for (int i = 0; i < length; ++i) {
                    chars[i] = in.readChar();
                }
                obj = new String(chars);
            }
        }
        else if (type.isArray()) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                // Elements are decoded one after another by the component class with no generic
                // type, and primitive elements have no presence byte.
                int length = in.readInt();
                final Class<?> componentType = type.getComponentType();
                if (componentType == null) {
                    obj = null;
                }
                else {
                    obj = Array.newInstance(componentType, length);
                    for (int i = 0; i < length; ++i) {
                        Object o = read(in, componentType, null);
                        Array.set(obj, i, o);
                    }
                }
            }
        }
        else if (Collection.class.isAssignableFrom(type)) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                int length = in.readInt();
                Class<?> collectionClass;
                // Interfaces and abstract classes get a concrete class: ArrayList for lists and
                // LinkedHashSet for sets. Any other abstract collection throws here, outside the
                // try below, so the exception reaches fromBytes, which returns null for the
                // enclosing object.
                if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                    // Assign a concrete type for use with newInstance().
                    if (List.class.isAssignableFrom(type)) {
                        collectionClass = ArrayList.class;
                    }
                    else if (Set.class.isAssignableFrom(type)) {
                        collectionClass = LinkedHashSet.class;
                    }
                    else {
                        throw new RuntimeException("Unhandled Collection type: " + type);
                    }
                }
                else {
                    collectionClass = type;
                }

                // The element class comes from GenericTypeResolver, applied first to the declared
                // class and then, if that yields null, to the field's generic type.
                Class<?> collectionType = GenericTypeResolver.getTypeClass(type);
                if (collectionType == null && genericType != null) {
                    collectionType = GenericTypeResolver.getTypeClass(genericType);
                }

                int i = 0;
                try {
                    Collection<?> c = (Collection<?>) collectionClass.newInstance();
                    // add is looked up on the declared type and invoked reflectively on the
                    // concrete instance.
                    Method addMethod = type.getMethod("add", Object.class);
                    while (i < length) {
                        Object o = read(in, collectionType, null);
                        ++i;
                        addMethod.invoke(c, o);
                    }
                    obj = c;
                }
                catch (Exception e) {
                    LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                    obj = null;
                    for (; i < length; ++i) {
                        read(in, collectionType, null);
                    }
                }
            }
        }
        else if (Map.class.isAssignableFrom(type)) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                int length = in.readInt();
                try {
                    Class<?> mapClass;
                    // Abstract and interface map types are built as LinkedHashMap, which keeps
                    // entries in the order they were written.
                    if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
                        // Assign a concrete type for use with newInstance().
                        mapClass = LinkedHashMap.class;
                    }
                    else {
                        mapClass = type;
                    }

                    // mapTypes[0] is the key class and mapTypes[1] the value class, resolved the
                    // same way as collection element classes.
                    Class<?>[] mapTypes = GenericTypeResolver.getTypeClasses(type);
                    if (mapTypes == null && genericType != null) {
                        mapTypes = GenericTypeResolver.getTypeClasses(genericType);
                    }

                    Map<?, ?> m = (Map<?, ?>) mapClass.newInstance();
                    Method putMethod = type.getMethod("put", Object.class, Object.class);
                    for (int i = 0; i < length; ++i) {
                        Object key = read(in, mapTypes[0], null);
                        Object value = read(in, mapTypes[1], null);
                        putMethod.invoke(m, key, value);
                    }
                    obj = m;
                }
                catch (Exception e) {
                    // Any failure while building or filling the map is logged and yields null.
                    LOG.error(GenericObjectSerializer.class, e.getMessage(), e);
                    obj = null;
                }
            }
        }
        else if (type == Bitmap.class) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                // The length prefix is followed by PNG bytes. read may return fewer bytes than
                // asked for, so the loop repeats until the full length has arrived or the stream
                // ends, which leaves any unread tail of the array as zeros.
                int amountLeftToRead = in.readInt();
                byte[] arrayObj = new byte[amountLeftToRead];
                int amountRead = 0;
                do {
                    int readInLoop = in.read(arrayObj, amountRead, amountLeftToRead - amountRead);
                    if (readInLoop == -1) {
                        break;
                    }
                    amountRead += readInLoop;
                } while (amountRead < amountLeftToRead);
                obj = GraphicsFactory.decodeBytes(arrayObj);
            }
        }
        else if (type.isEnum()) {
            if (in.readByte() == 0) {
                obj = null;
            }
            else {
                // Enum constants are matched by name; a name not found in the current enum gives
                // null.
                String val = (String) read(in, String.class, null);
                obj = null;
                for (Object o : type.getEnumConstants()) {
                    if (val.equals(((Enum<?>) o).name())) {
                        obj = o;
                        break;
                    }
                }
            }
        }
        else if (in.readByte() == 0) {
            obj = null;
        }
        else {
            obj = fromBytes(in, type);
        }

        return obj;
    }

    /**
     * Mirror of read: each branch must write exactly the bytes the matching read branch consumes,
     * in the same order.
     */
    private void write(final DataOutputStream out, final Object obj, final Class<?> type, final Type genericType)
            throws IOException {
        if (type == byte.class) {
            // A byte primitive is written as one byte through write(int), matching readByte.
            out.write(((Byte) obj).byteValue());
        }
        else if (type == Byte.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.write(((Byte) obj).byteValue());
            }
        }
        else if (type == char.class) {
            out.writeChar(((Character) obj).charValue());
        }
        else if (type == Character.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeChar(((Character) obj).charValue());
            }
        }
        else if (type == boolean.class) {
            out.writeBoolean((Boolean) obj);
        }
        else if (type == Boolean.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeBoolean((Boolean) obj);
            }
        }
        else if (type == double.class) {
            out.writeDouble((Double) obj);
        }
        else if (type == Double.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeDouble((Double) obj);
            }
        }
        else if (type == float.class) {
            out.writeFloat((Float) obj);
        }
        else if (type == Float.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeFloat((Float) obj);
            }
        }
        else if (type == int.class) {
            out.writeInt((Integer) obj);
        }
        else if (type == Integer.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeInt((Integer) obj);
            }
        }
        else if (type == long.class) {
            out.writeLong((Long) obj);
        }
        else if (type == Long.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeLong((Long) obj);
            }
        }
        else if (type == short.class) {
            out.writeShort((Short) obj);
        }
        else if (type == Short.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                out.writeShort((Short) obj);
            }
        }
        else if (type == String.class) {
            String str = (String) obj;

            if (str == null) {
                // -1 marks a null string so it stays distinct from the empty string, which writes
                // only a zero length.
                out.writeInt(-1);
            }
            else {
                int length = str.length();
                out.writeInt(length);
                for (int i = 0; i < length; ++i) {
                    out.writeChar(str.charAt(i));
                }
            }
        }
        else if (type.isArray()) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                // The element count is written before the elements, each of which is encoded by
                // the component class, just as read decodes them.
                out.writeInt(Array.getLength(obj));
                final Class<?> arrayType = type.getComponentType();
                if (arrayType != null) {
                    for (int i = 0; i < Array.getLength(obj); ++i) {
                        write(out, Array.get(obj, i), arrayType, null);
                    }
                }
                else {
                    LOG.warn(GenericObjectSerializer.class, "Failed to write object " + obj.toString()
                            + " because component type is null");
                }
            }
        }
        else if (Collection.class.isAssignableFrom(type)) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                Collection<?> c = (Collection<?>) obj;
                out.writeInt(c.size());
                // Resolving the element class mirrors read, and every element is written with that
                // single class.
                Class<?> collectionType = GenericTypeResolver.getTypeClass(type);
                if (collectionType == null && genericType != null) {
                    collectionType = GenericTypeResolver.getTypeClass(genericType);
                }
                for (Object o : c) {
                    write(out, o, collectionType, null);
                }
            }
        }
        else if (Map.class.isAssignableFrom(type)) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                Map<?, ?> m = (Map<?, ?>) obj;
                out.writeInt(m.size());

                Class<?>[] mapTypes = GenericTypeResolver.getTypeClasses(type);
                if (mapTypes == null && genericType != null) {
                    mapTypes = GenericTypeResolver.getTypeClasses(genericType);
                }

                // Each entry is written as key then value, in the map's own iteration order, with
                // the value fetched by get(key).
                for (Object key : m.keySet()) {
                    write(out, key, mapTypes[0], null);
                    write(out, m.get(key), mapTypes[1], null);
                }
            }
        }
        else if (type == Bitmap.class) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                // The bitmap is first compressed to PNG at quality 100 in memory so its byte
                // length can be written before the bytes themselves.
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ((Bitmap) obj).compress(Bitmap.Format.PNG, 100, bout);
                byte[] b = bout.toByteArray();
                out.writeInt(b.length);
                out.write(b);
            }
        }
        else if (type.isEnum()) {
            if (obj == null) {
                out.write(0);
            }
            else {
                out.write(1);
                // Enums are stored by name, not ordinal, so reordering constants does not change
                // what is read back, but renaming one does.
                write(out, ((Enum<?>) obj).name(), String.class, null);
            }
        }
        else if (obj == null) {
            out.write(0);
        }
        else {
            out.write(1);
            // Fields are taken from the declared class type, not from obj.getClass(), so fields
            // that exist only on a subclass of the declared type are not written. Because read
            // builds the declared class, both sides agree.
            writeFields(obj, type, out);
        }
    }
}
