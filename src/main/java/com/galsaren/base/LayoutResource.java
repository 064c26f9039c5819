/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.galsaren.base;

public abstract class LayoutResource {
}
