/*
 * Stand-in for the ad service's banner sizes (no ad SDK is served here): the sizes that AdFrame
 * names, by their height in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(50);
    public static final AdSize FULL_BANNER = new AdSize(60);
    public static final AdSize LEADERBOARD = new AdSize(90);
    /**
     * As wide as the screen.
     */
    public static final AdSize SMART_BANNER = new AdSize(50);

    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
