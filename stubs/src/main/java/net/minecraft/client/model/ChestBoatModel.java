// Stand-in for Minecraft 1.21.1's ChestBoatModel (not served by any registry here): class identity only.
package net.minecraft.client.model;

public class ChestBoatModel extends BoatModel {
    public ChestBoatModel() {}
}
