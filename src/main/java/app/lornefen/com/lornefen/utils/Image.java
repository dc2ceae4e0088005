/*
 * An empty class that declares no fields or methods.
 */
package app.lornefen.com.lornefen.utils;

public class Image {
}
