/*
 * A callback that takes no arguments and returns nothing, usable as a lambda target.
 */
package com.it.securesystem.support.helpers;

@FunctionalInterface
public interface VoidMethod {
    void execute();
}
