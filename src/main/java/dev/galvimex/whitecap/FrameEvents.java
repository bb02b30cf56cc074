package dev.galvimex.whitecap;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/**
 * Whitecap's own per-frame hooks.
 *
 * {@link #START} and {@link #END} bracket {@code GameRenderer.render}: {@link #START} runs before
 * the frame is rendered and {@link #END} runs as it returns. Both receive the frame's partial tick.
 */
public final class FrameEvents {

    private FrameEvents() {}

    /**
     * The invoker calls every registered listener in registration order with the same partial
     * tick; with no listeners a frame passes through untouched.
     */
    public static final Event<Frame> START = EventFactory.createArrayBacked(Frame.class, listeners -> partialTick -> {
        for (Frame f : listeners) f.onFrame(partialTick);
    });

    public static final Event<Frame> END = EventFactory.createArrayBacked(Frame.class, listeners -> partialTick -> {
        for (Frame f : listeners) f.onFrame(partialTick);
    });

    @FunctionalInterface
    public interface Frame {
        void onFrame(float partialTick);
    }
}
