// Stand-in for Simple Clouds (not served by any registry here): only what Whitecap calls, written from its callers.
package dev.nonamecrackers2.simpleclouds.api.common.cloud;

import dev.nonamecrackers2.simpleclouds.api.common.cloud.weather.WeatherType;

/** A kind of cloud: its id and the weather it brings. */
public record ScAPICloudType(String id, WeatherType weatherType) {}
