/*
 * A callback that receives one value of type T; here it carries load-more page numbers and
 * keyboard visibility.
 */
package com.it.securesystem.support.helpers;

@FunctionalInterface
public interface DataMethod<T> {
    void execute(T object);
}
