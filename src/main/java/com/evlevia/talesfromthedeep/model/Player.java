/*
 * Declares an empty public model class with no fields or methods.
 */
package com.evlevia.talesfromthedeep.model;

public class Player {}
