/*
 * Null-tolerant helpers for lists and collections: a null source or element is skipped, and a null
 * collection counts as empty.
 */
package com.it.securesystem.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class CollectionUtils
{
    private CollectionUtils()
    {
    }

    /**
     * A null argument gets a new empty list, so writes to it are lost unless the caller keeps the
     * returned list.
     */
    public static <E> List<E> nonNull(List<E> list)
    {
        if (list == null)
            list = new ArrayList<>();
        return list;
    }

    public static <E> void safelyAddAll(List<E> list, Collection<? extends E> collection)
    {
        if (collection != null && !collection.isEmpty())
            list.addAll(collection);
    }

    /**
     * The target is always cleared, so a null or empty source leaves it empty rather than
     * unchanged.
     */
    public static <E> void safelyClearAddAll(List<E> list, Collection<? extends E> collection)
    {
        list.clear();
        if (collection != null && !collection.isEmpty())
            list.addAll(collection);
    }

    public static <E> void safelyAdd(List<E> list, E obj)
    {
        if (obj != null)
            list.add(obj);
    }

    public static boolean isNotEmpty(Collection collection)
    {
        return collection != null && collection.size() > 0;
    }

    /**
     * A null collection gives false even when minSize is zero or negative.
     */
    public static boolean hasMinimum(Collection collection, int minSize)
    {
        return collection != null && collection.size() >= minSize;
    }

    public static void safelyClear(Collection collection)
    {
        if (collection != null && !collection.isEmpty())
            collection.clear();
    }

    public static boolean isEmpty(Collection collection)
    {
        return collection == null || collection.isEmpty();
    }
}
