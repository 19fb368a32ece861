/*
 * Stand-in for the Android support library's ArraySet, which no registry here serves: a java.util
 * set does its work (add, contains, remove, isEmpty).
 */
package android.support.v4.util;

import java.util.HashSet;

public final class ArraySet<E> extends HashSet<E> {
}
