/*
 * Declares a public class with no fields or methods of its own.
 */
package com.lornefen.app.training.utils;

public class Image {
}
