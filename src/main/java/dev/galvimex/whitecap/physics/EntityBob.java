package dev.galvimex.whitecap.physics;

import dev.galvimex.whitecap.WaveRider;
import dev.galvimex.whitecap.Whitecap;
import dev.galvimex.whitecap.WhitecapConfig;
import dev.galvimex.whitecap.hull.Hulls;
import dev.galvimex.whitecap.render.WaveSurface;
import dev.galvimex.whitecap.wave.WaveBuoyancy;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/**
 * Render-time wave heave for floating entities: boats, items and bobbers, and swimming bodies.
 * Passengers take the offset of their root vehicle.
 *
 * Each entity's lift is cached per frame and eased in and out over {@link #RAMP_TICKS} client ticks.
 */
public final class EntityBob {
    /**
     * Registered on the event bus; offset goes through this instance.
     */
    public static final EntityBob INSTANCE = new EntityBob();

    private static final int RAMP_TICKS = 8;
    private static final double REACH = 96.0;
    /**
     * A ramp not asked for in this many ticks, 2 s at 20 ticks per second, is forgotten.
     */
    private static final int FORGET_TICKS = 40;

    // Items fade their lift out by smoothstep between these depths below the base surface.
    private static final double ITEM_FULL = 1.0;
    private static final double ITEM_NONE = 2.0;
    // How far above the base surface an item may sit and still bob.
    private static final double ITEM_ABOVE = 0.15;
    // How far below the base surface, beyond its draft, a boat may sit and still bob.
    private static final double BOAT_BELOW = 0.6;
    /**
     * How far above the lifted surface a boat's bottom may sit and still bob.
     */
    private static final double BOAT_ABOVE = 0.1;
    // Deepest a swimming body's feet may sit below the base surface.
    private static final double MOB_BELOW = 2.5;
    // Deepest a swimming body's eyes may sit below the base surface.
    private static final double MOB_EYES = 0.1;

    private final Int2ObjectOpenHashMap<Ramp> ramps = new Int2ObjectOpenHashMap<>();
    private long frame;
    private long tick;

    private static final class Ramp {
        float w, wPrev; // eased 0..1; prev for partial-tick lerp
        boolean want;
        double lift; // last meaningful lift, held while w decays out
        long frameAsked = -1; // frame-coherent memo
        double frameValue;
        long tickAsked; // last reference, for idle expiry
    }

    private EntityBob() {}

    /** Eased-in (and faded-out) heave for {@code e} at {@code partialTick}. Safe to call from any render stage. */
    public static double offset(Entity e, float partialTick) {
        return INSTANCE.offsetOf(e, partialTick);
    }

    private double offsetOf(Entity e, float partialTick) {
        // Passengers use their root vehicle's ramp, so riders and the vehicle move together.
        Entity root = e.getRootVehicle();
        if (root != e) {
            e = root;
        }
        if (!(e.level() instanceof ClientLevel)) {
            return 0.0;
        }
        Ramp r = ramps.get(e.getId());
        // Returns the cached value within the same frame, so several render stages see one offset.
        if (r != null && r.frameAsked == frame) {
            return r.frameValue;
        }
        double raw = rawLift(e, partialTick);
        boolean want = !Double.isNaN(raw);
        if (r == null) {
            // No ramp is created for entities that do not want to bob.
            if (!want) {
                return 0.0;
            }
            r = new Ramp();
            ramps.put(e.getId(), r);
        }
        r.want = want;
        if (want) {
            // On a NaN sample the last lift is kept, so the fade-out eases from a real height
            // rather than jumping.
            r.lift = raw;
        }
        r.tickAsked = tick;
        r.frameAsked = frame;
        // w lerps between ticks. For example, wPrev 0.5, w 0.625 and partial 0.5 give 0.5625 of
        // the lift.
        float w = r.wPrev + (r.w - r.wPrev) * partialTick;
        r.frameValue = w * r.lift;
        return r.frameValue;
    }

    private static double rawLift(Entity e, float partialTick) {
        // Nothing bobs while Whitecap stands down.
        if (Whitecap.standingDown()) {
            return Double.NaN;
        }
        Minecraft mc = Minecraft.getInstance();
        // Grounded entities do not bob.
        if (e.onGround()) {
            return Double.NaN;
        }
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        Vec3 p = e.getPosition(partialTick);
        if (p.distanceToSqr(cam) > REACH * REACH) {
            return Double.NaN;
        }
        WhitecapConfig cfg = WhitecapConfig.get();
        // The local player and what they control follow the ride mode; everything else follows
        // the entity bobbing option.
        boolean own = e == mc.player || e.isControlledByLocalInstance();
        RideMode mode = own ? RideMode.resolve() : null;
        if (own && mode == RideMode.OFF) {
            return Double.NaN;
        }
        if (!own && !cfg.entityBobbing) {
            return Double.NaN;
        }
        if (Hulls.INSTANCE.aboard(e)) {
            return Double.NaN;
        }
        float wave = WaveSurface.surfaceY(e.level(), partialTick, p.x, p.z);
        if (Float.isNaN(wave)) {
            return Double.NaN;
        }
        double base = WaveSurface.sampler().base();
        if (Hulls.INSTANCE.holds(p.x, p.z, wave, base, true)) {
            return Double.NaN;
        }
        double lift = Math.max(0.0, wave - base);
        double minY = p.y;
        if (e instanceof Boat) {
            // A boat bobs while its bottom is near the surface.
            double draft = 0.65 * e.getBbHeight();
            double below = BOAT_BELOW + (draft - WaveBuoyancy.DRAFT);
            if (minY < base - below || minY > base + lift + BOAT_ABOVE) {
                return Double.NaN;
            }
            // Only the part of the lift the boat is not already floating at is added.
            double already = Math.max(0.0, minY + draft - base);
            // In the visual mode the boat is not raised physically, so the whole lift is drawn.
            if (own && mode == RideMode.VISUAL) {
                already = 0.0;
            }
            return Math.max(0.0, lift - already);
        }
        // Items and bobbers bob near the surface and fade out with depth.
        if (e instanceof ItemEntity || e instanceof FishingHook) {
            double depth = base - minY;
            if (depth >= ITEM_NONE || minY > base + ITEM_ABOVE) {
                return Double.NaN;
            }
            // Smoothstep from full lift at ITEM_FULL depth to none at ITEM_NONE. A depth of 1.5
            // gives t 0.5 and half the lift.
            double t = Math.max(0.0, (depth - ITEM_FULL) / (ITEM_NONE - ITEM_FULL));
            return lift * (1.0 - t * t * (3.0 - 2.0 * t));
        }
        if (e instanceof Player player) {
            // The local player floats by WaveRider's rule.
            if (player == mc.player) {
                return WaveRider.floating(player, minY, base, lift) ? lift : Double.NaN;
            }
            // Other players bob only when bob_other_players is on.
            if (!cfg.bobOtherPlayers) {
                return Double.NaN;
            }
            return floatingBody(player, minY, base, partialTick) ? lift : Double.NaN;
        }
        // Mobs bob only while swimming; water animals never.
        if (e instanceof LivingEntity living && !(e instanceof WaterAnimal)) {
            return floatingBody(living, minY, base, partialTick) ? lift : Double.NaN;
        }
        return Double.NaN;
    }

    /**
     * Whether a body is swimming near the surface: in water, not riding anything, with its feet and
     * eyes not too deep below the base surface.
     */
    private static boolean floatingBody(LivingEntity e, double minY, double base, float partialTick) {
        if (!e.isInWater() || e.isPassenger()) {
            return false;
        }
        double eyeY = minY + e.getEyeHeight();
        return minY >= base - MOB_BELOW && eyeY >= base - MOB_EYES;
    }

    @SubscribeEvent
    public void onFrame(RenderFrameEvent.Pre event) {
        frame++;
    }

    @SubscribeEvent
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            ramps.clear();
            return;
        }
        // While paused, ramps freeze and nothing expires.
        if (mc.isPaused()) {
            return;
        }
        tick++;
        // With 8 ramp ticks, w moves 0.125 per tick, so a full ease in or out takes 8 ticks.
        float step = 1f / RAMP_TICKS;
        ObjectIterator<Int2ObjectMap.Entry<Ramp>> it = ramps.int2ObjectEntrySet().fastIterator();
        while (it.hasNext()) {
            Ramp r = it.next().getValue();
            // wPrev is saved before stepping so render-time lerps span this tick's change.
            r.wPrev = r.w;
            r.w = r.want ? Math.min(1f, r.w + step) : Math.max(0f, r.w - step);
            // Forget ramps no longer asked for, or fully faded out.
            if (tick - r.tickAsked > FORGET_TICKS || (!r.want && r.w == 0f && r.wPrev == 0f)) {
                it.remove();
            }
        }
    }
}
