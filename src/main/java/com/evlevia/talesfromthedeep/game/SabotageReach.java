/*
 * Tests whether a saboteur is within 4 units horizontally of a sabotage point and within 80 units
 * vertically of its body span.
 */
package com.evlevia.talesfromthedeep.game;

final class SabotageReach {
    private SabotageReach() {
    }

    static boolean canReach(float saboteurX, float saboteurGroundY, float saboteurHitOffsetY, float sabotageX, float hazardY) {
        return Math.abs(saboteurX - sabotageX) < 4f
                && hazardY >= saboteurGroundY - saboteurHitOffsetY - 80f
                && hazardY <= saboteurGroundY + 80f;
    }
}
