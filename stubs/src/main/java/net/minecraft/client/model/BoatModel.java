// Stand-in for Minecraft 1.21.1's BoatModel (not served by any registry here): class identity only.
package net.minecraft.client.model;

public class BoatModel {
    public BoatModel() {}
}
