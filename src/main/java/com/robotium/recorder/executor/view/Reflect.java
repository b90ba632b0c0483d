/*
 * Reads or writes one named field on one object by reflection. field and declaredIn only store the
 * field's name and declaring class. Each get or set looks the field up again and makes it
 * accessible before using it.
 */
package com.robotium.recorder.executor.view;

import java.lang.reflect.Field;

/**
 * Reads and writes a field of an object by reflection:
 * new Reflect(object).field(name).declaredIn(declaringClass).get(type) or .set(value).
 */
public class Reflect {

    private final Object object;
    private String fieldName;
    private Class<?> declaringClass;

    public Reflect(Object object) {
        this.object = object;
    }

    public Reflect field(String name) {
        this.fieldName = name;
        return this;
    }

    public Reflect declaredIn(Class<?> declaringClass) {
        this.declaringClass = declaringClass;
        return this;
    }

    /**
     * type.cast lets null through and throws ClassCastException for a value of another type; a
     * primitive field's value comes boxed, so pass the wrapper class, such as Integer.class.
     */
    public <T> T get(Class<T> type) throws NoSuchFieldException, IllegalAccessException {
        return type.cast(accessibleField().get(object));
    }

    public void set(Object value) throws NoSuchFieldException, IllegalAccessException {
        accessibleField().set(object, value);
    }

    /**
     * Only the fields declared in declaringClass itself are searched, not its superclasses, so
     * field and declaredIn must both be called before get or set.
     */
    private Field accessibleField() throws NoSuchFieldException {
        Field field = declaringClass.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field;
    }
}
