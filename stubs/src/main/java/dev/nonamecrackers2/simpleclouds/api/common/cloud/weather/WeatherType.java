// Stand-in for Simple Clouds (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.nonamecrackers2.simpleclouds.api.common.cloud.weather;

/** The weather a cloud brings to the ground under it. */
public enum WeatherType {
    NONE(false, false),
    RAIN(true, false),
    THUNDERSTORM(true, true);

    private final boolean rain;
    private final boolean thunder;

    WeatherType(boolean rain, boolean thunder) {
        this.rain = rain;
        this.thunder = thunder;
    }

    public boolean includesRain() {
        return rain;
    }

    public boolean includesThunder() {
        return thunder;
    }
}
