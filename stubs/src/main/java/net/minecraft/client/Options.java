// Stand-in for Minecraft 1.21.1 (not served by any registry here): only what Whitecap calls.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> renderDistance = new OptionInstance<>(12);
    private final OptionInstance<GraphicsStatus> graphicsMode = new OptionInstance<>(GraphicsStatus.FANCY);
    private final OptionInstance<Boolean> bobView = new OptionInstance<>(true);
    private final OptionInstance<Boolean> enableVsync = new OptionInstance<>(true);
    private final OptionInstance<Integer> framerateLimit = new OptionInstance<>(120);
    private CameraType cameraType = CameraType.FIRST_PERSON;
    public boolean hideGui;
    public boolean pauseOnLostFocus = true;

    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<GraphicsStatus> graphicsMode() { return graphicsMode; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    /**
     * Returns the option alone; Minecraft also caps it by the render distance a server sends.
     */
    public int getEffectiveRenderDistance() { return renderDistance.get(); }
    public CameraType getCameraType() { return cameraType; }
    public void setCameraType(CameraType type) { cameraType = type; }
}
