/*
 * Declares ScreenReader, an empty class with no fields or methods.
 */
package com.galdevia.android.secretary.module.data;

public class ScreenReader {
}
