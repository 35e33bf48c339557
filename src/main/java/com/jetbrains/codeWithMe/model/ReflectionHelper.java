/*
 * Both lookups always throw their checked exception with the id in the message, so callers must
 * handle it. The other two methods build Object arrays.
 */
package com.jetbrains.codeWithMe.model;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Resolves members by hidden id. The id table is not in the sources, so every lookup fails.
 */
public final class ReflectionHelper {
  public static Method method(long id, long key) throws NoSuchMethodException {
    throw new NoSuchMethodException("method id " + id + ": the id table is not in the sources");
  }

  public static Field field(long id, long key) throws NoSuchFieldException {
    throw new NoSuchFieldException("field id " + id + ": the id table is not in the sources");
  }

  /**
   * A Java caller passing a single Object[] gets that same array back, not a copy.
   */
  public static Object[] arguments(Object... arguments) {
    return arguments;
  }

  public static Object[] noArguments() {
    return new Object[0];
  }
}
