// Stand-in for Minecraft 1.21.1's ChestRaftModel (not served by any registry here): class identity only.
package net.minecraft.client.model;

public class ChestRaftModel extends RaftModel {
    public ChestRaftModel() {}
}
