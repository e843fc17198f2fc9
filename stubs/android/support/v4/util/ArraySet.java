/*
 * Stand-in for the Android support library's ArraySet, which no registry reachable here serves:
 * a Set, handed on to java.util.
 */
package android.support.v4.util;

import java.util.LinkedHashSet;

public final class ArraySet<E> extends LinkedHashSet<E> {
}
