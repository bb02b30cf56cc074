// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.model;

import net.minecraft.world.entity.vehicle.Boat;

public class ChestBoatModel extends BoatModel {
    public ChestBoatModel() {}
}
