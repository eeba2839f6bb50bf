// Stand-in for the legacy AdMob SDK's AdSize: the three sizes the app asks for, in dp
// (standard banner 320x50, IAB medium rectangle 300x250, IAB leaderboard 728x90).
package com.google.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize("BANNER", 320, 50);
    public static final AdSize IAB_MRECT = new AdSize("IAB_MRECT", 300, 250);
    public static final AdSize IAB_LEADERBOARD = new AdSize("IAB_LEADERBOARD", 728, 90);

    private final String name;
    private final int width;
    private final int height;

    private AdSize(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return name + " " + width + "x" + height;
    }
}
