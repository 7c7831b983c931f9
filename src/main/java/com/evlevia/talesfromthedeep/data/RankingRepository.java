/*
 * Declares a class whose body holds no fields or methods.
 */
package com.evlevia.talesfromthedeep.data;

public class RankingRepository {
}
