package com.torrotro.deployit.plugin.api.reflect;

import com.torrotro.deployit.plugin.api.udm.Prefix;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** The name of a configuration item type: prefix and name, written "prefix.Name"; one instance per name, so types compare by reference too. */
public final class Type implements Serializable {
    private static final Map<String, Type> TYPES = new ConcurrentHashMap<>();
    private final String prefix;
    private final String name;

    private Type(String prefix, String name) {
        this.prefix = prefix;
        this.name = name;
    }

    public static Type valueOf(String prefix, String name) {
        return TYPES.computeIfAbsent(prefix + "." + name, k -> new Type(prefix, name));
    }

    /** Parses "prefix.Name"; the prefix is everything before the last dot. */
    public static Type valueOf(String typeName) {
        int dot = typeName.lastIndexOf('.');
        if (dot <= 0 || dot == typeName.length() - 1) {
            throw new IllegalArgumentException("Type name [" + typeName + "] is not of the form prefix.Name");
        }
        return valueOf(typeName.substring(0, dot), typeName.substring(dot + 1));
    }

    /** The type of a configuration item class: the @Prefix of its package and its simple name. */
    public static Type valueOf(Class<?> clazz) {
        Package p = clazz.getPackage();
        Prefix prefix = p == null ? null : p.getAnnotation(Prefix.class);
        if (prefix == null) {
            throw new IllegalArgumentException("Package of " + clazz.getName() + " has no @Prefix");
        }
        return valueOf(prefix.value(), clazz.getSimpleName());
    }

    public String getPrefix() {
        return prefix;
    }

    public String getName() {
        return name;
    }

    public Descriptor getDescriptor() {
        return DescriptorRegistry.getDescriptor(this);
    }

    public boolean exists() {
        return DescriptorRegistry.exists(this);
    }

    /** True when this type is other or one of its subtypes. */
    public boolean instanceOf(Type other) {
        return equals(other) || isSubTypeOf(other);
    }

    /** True when other is a proper supertype (class or interface) of this type. */
    public boolean isSubTypeOf(Type other) {
        return !equals(other) && exists() && getDescriptor().isAssignableTo(other);
    }

    public boolean isSuperTypeOf(Type other) {
        return other.isSubTypeOf(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Type && prefix.equals(((Type) o).prefix) && name.equals(((Type) o).name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(prefix, name);
    }

    private Object readResolve() {
        return valueOf(prefix, name);
    }

    @Override
    public String toString() {
        return prefix + "." + name;
    }
}
