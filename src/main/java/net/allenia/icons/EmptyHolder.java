/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package net.allenia.icons;

public final class EmptyHolder {
}
