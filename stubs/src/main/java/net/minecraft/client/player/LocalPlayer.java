// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;

/** The player this client moves: keys steer a boat it rides, else walk, swim or fly it. */
public class LocalPlayer extends AbstractClientPlayer {
    protected final Minecraft minecraft;
    public final ClientPacketListener connection;
    public Input input;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, String name) {
        super(level, name);
        this.minecraft = minecraft;
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    @Override public boolean isLocalPlayer() { return true; }
    /**
     * The actionBar flag is ignored and every message goes to chat, unlike vanilla, which shows
     * action-bar messages above the hotbar instead.
     */
    @Override public void displayClientMessage(Component message, boolean actionBar) { minecraft.gui.getChat().addMessage(message); }

    @Override
    public void tick() {
        super.tick();
        // Sneaking never slows the impulses in this stub, because false is always passed; vanilla
        // passes whether the player should slow down.
        input.tick(false, 0);
        float fwd = input.forwardImpulse, left = input.leftImpulse;
        double speed = getAbilities().flying ? 0.1 : isInWater() ? 0.04 : 0.1;
        float yaw = getYRot() * Mth.DEG_TO_RAD;
        double dx = (left * Mth.cos(yaw) - fwd * Mth.sin(yaw)) * speed, dz = (fwd * Mth.cos(yaw) + left * Mth.sin(yaw)) * speed;
        double dy = getAbilities().flying ? (input.jumping ? 0.3 : input.shiftKeyDown ? -0.3 : 0) : getDeltaMovement().y - (isInWater() ? 0.02 : 0.08);
        setDeltaMovement(getDeltaMovement().x * 0.6 + dx, getAbilities().flying ? dy : dy * 0.98, getDeltaMovement().z * 0.6 + dz);
        move(getDeltaMovement());
        sendPosition();
    }

    @Override
    public void rideTick() {
        super.rideTick();
        input.tick(false, 0);
        if (getVehicle() instanceof Boat boat) boat.setInput(input.left, input.right, input.up, input.down);
        sendPosition();
    }

    /** Tells the server where this player is; riding, where the vehicle it steers is. */
    private void sendPosition() {
        Entity vehicle = getRootVehicle();
        if (vehicle == this) connection.sendMovePlayer(this);
        else if (vehicle.isControlledByLocalInstance()) connection.sendMoveVehicle(vehicle);
    }
}
