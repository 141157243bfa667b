/*
 * Argument-free hooks that yield a T value backward or a V value forward.
 */
package net.dorroria.ccps.cache;

public interface Converter<T, V> {

    T convertBackward();

    V convertForward();

}
