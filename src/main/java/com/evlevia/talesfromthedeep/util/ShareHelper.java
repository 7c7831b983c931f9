/*
 * Declares an empty public utility class with no fields or methods.
 */
package com.evlevia.talesfromthedeep.util;

public class ShareHelper {}
