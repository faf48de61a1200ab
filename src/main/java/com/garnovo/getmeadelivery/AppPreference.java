/*
 * Declares an empty class with no fields and no methods.
 */
package com.garnovo.getmeadelivery;

public class AppPreference {
}
