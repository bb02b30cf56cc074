// Stand-in for Minecraft 1.21.1's ShaderInstance with NeoForge 21.1's ResourceLocation constructor (not served by
// any registry here): only what Whitecap calls. The JSON (shaders/core/<path>.json) and the named .vsh/.fsh are
// read through the resource provider, #moj_import lines are resolved, and the stages are compiled and linked in
// OpenGL: a missing file, malformed JSON or a stage that does not compile throws an IOException as Minecraft
// does; a failed link leaves the program unlinked (its info log says why). A uniform or sampler the JSON declares
// counts as in the program only if GL has a location for it (GL drops the others; Minecraft warns and leaves them
// out, so getUniform gives null for them too).
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShaderInstance implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("ShaderInstance");
    private static final String SHADER_CORE_PATH = "shaders/core/";
    private static final String SHADER_INCLUDE_PATH = "shaders/include/";
    private static final Pattern IMPORT = Pattern.compile("(?m)^\\s*#\\s*moj_import\\s*(?:\"(.+)\"|<(.+)>)\\s*$");

    private final String name;
    private final int programId;
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplerMap = new HashMap<>();
    private final Map<String, Integer> samplerLocations = new HashMap<>();
    private final List<Uniform> uniforms = new ArrayList<>();
    private final Map<String, Uniform> uniformMap = new LinkedHashMap<>();
    private final String vertexSource;
    private final String fragmentSource;
    private boolean closed;

    @Nullable public final Uniform MODEL_VIEW_MATRIX;
    @Nullable public final Uniform PROJECTION_MATRIX;
    @Nullable public final Uniform TEXTURE_MATRIX;
    @Nullable public final Uniform SCREEN_SIZE;
    @Nullable public final Uniform COLOR_MODULATOR;
    @Nullable public final Uniform LIGHT0_DIRECTION;
    @Nullable public final Uniform LIGHT1_DIRECTION;
    @Nullable public final Uniform GLINT_ALPHA;
    @Nullable public final Uniform FOG_START;
    @Nullable public final Uniform FOG_END;
    @Nullable public final Uniform FOG_COLOR;
    @Nullable public final Uniform FOG_SHAPE;
    @Nullable public final Uniform LINE_WIDTH;
    @Nullable public final Uniform GAME_TIME;

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation shaderLocation, VertexFormat vertexFormat)
            throws IOException {
        this.name = shaderLocation.getNamespace().equals("minecraft") ? shaderLocation.getPath() : shaderLocation.toString();
        ResourceLocation jsonLocation = ResourceLocation.fromNamespaceAndPath(shaderLocation.getNamespace(),
                SHADER_CORE_PATH + shaderLocation.getPath() + ".json");
        String jsonName = jsonLocation.getPath();
        try (BufferedReader reader = resourceProvider.openAsReader(jsonLocation)) {
            // Only vertex, fragment, samplers and uniforms are read from the JSON. Minecraft also
            // reads a blend node and applies that blend mode in apply(), which this stub never
            // does.
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            String vertex = string(json, "vertex");
            String fragment = string(json, "fragment");
            this.vertexSource = program(resourceProvider, vertex, ".vsh");
            this.fragmentSource = program(resourceProvider, fragment, ".fsh");
            this.programId = GlStateManager.glCreateProgram();
            Map<Integer, String> stages = new LinkedHashMap<>();
            stages.put(GL20.GL_VERTEX_SHADER, vertexSource);
            stages.put(GL20.GL_FRAGMENT_SHADER, fragmentSource);
            try {
                GlStateManager.compileAndLink(programId, stages, vertexFormat.getElementAttributeNames().toArray(String[]::new));
            } catch (IllegalArgumentException e) {
                GlStateManager.glDeleteProgram(programId);
                throw new IOException("Couldn't compile " + name + ": " + e.getMessage(), e);
            }

            JsonArray samplers = array(json, "samplers");
            if (samplers != null) {
                for (JsonElement e : samplers) {
                    String sampler = string(e.getAsJsonObject(), "name");
                    int location = GL20.glGetUniformLocation(programId, sampler);
                    if (location != -1) { samplerNames.add(sampler); samplerLocations.put(sampler, location); }
                    else LOGGER.warn("Shader {} could not find sampler named {} in the specified shader program.", name, sampler);
                }
            }

            JsonArray uniformsJson = array(json, "uniforms");
            if (uniformsJson != null) {
                for (JsonElement e : uniformsJson) {
                    Uniform u = parseUniform(e.getAsJsonObject());
                    u.setLocation(GL20.glGetUniformLocation(programId, u.getName()));
                    if (u.getLocation() != -1) {
                        uniforms.add(u);
                        uniformMap.put(u.getName(), u);
                    } else {
                        LOGGER.warn("Shader {} could not find uniform named {} in the specified shader program.", name, u.getName());
                    }
                }
            }
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException | ClassCastException e) {
            throw new IOException("Invalid " + jsonName + ": " + e.getMessage(), e);
        }

        MODEL_VIEW_MATRIX = getUniform("ModelViewMat");
        PROJECTION_MATRIX = getUniform("ProjMat");
        TEXTURE_MATRIX = getUniform("TextureMat");
        SCREEN_SIZE = getUniform("ScreenSize");
        COLOR_MODULATOR = getUniform("ColorModulator");
        LIGHT0_DIRECTION = getUniform("Light0_Direction");
        LIGHT1_DIRECTION = getUniform("Light1_Direction");
        GLINT_ALPHA = getUniform("GlintAlpha");
        FOG_START = getUniform("FogStart");
        FOG_END = getUniform("FogEnd");
        FOG_COLOR = getUniform("FogColor");
        FOG_SHAPE = getUniform("FogShape");
        LINE_WIDTH = getUniform("LineWidth");
        GAME_TIME = getUniform("GameTime");
    }

    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null || !e.isJsonPrimitive()) throw new JsonParseException("Missing " + key + ", expected to find a string");
        return e.getAsString();
    }

    @Nullable
    private static JsonArray array(JsonObject json, String key) {
        JsonElement e = json.get(key);
        if (e == null) return null;
        if (!e.isJsonArray()) throw new JsonParseException("Expected " + key + " to be a JsonArray");
        return e.getAsJsonArray();
    }

    /** Reads a stage's source (shaders/core/<path><ext>), with its #moj_import lines resolved. */
    private String program(ResourceProvider provider, String programName, String extension) throws IOException {
        ResourceLocation named = ResourceLocation.parse(programName);
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(named.getNamespace(),
                SHADER_CORE_PATH + named.getPath() + extension);
        String source;
        try (BufferedReader reader = provider.openAsReader(file)) {
            source = reader.lines().reduce("", (a, b) -> a + b + "\n");
        }
        return resolveImports(provider, source, named.getNamespace(), new HashSet<>());
    }

    private String resolveImports(ResourceProvider provider, String source, String namespace, Set<ResourceLocation> seen)
            throws IOException {
        Matcher m = IMPORT.matcher(source);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            ResourceLocation include;
            if (m.group(1) != null) {
                include = ResourceLocation.fromNamespaceAndPath(namespace, SHADER_INCLUDE_PATH + m.group(1));
            } else {
                ResourceLocation named = ResourceLocation.parse(m.group(2));
                include = ResourceLocation.fromNamespaceAndPath(named.getNamespace(), SHADER_INCLUDE_PATH + named.getPath());
            }
            String text = "";
            if (seen.add(include)) {
                try (BufferedReader reader = provider.openAsReader(include)) {
                    text = reader.lines().reduce("", (a, b) -> a + b + "\n");
                } catch (IOException e) {
                    throw new IOException("Could not open GLSL import " + include + ": " + e.getMessage(), e);
                }
                text = resolveImports(provider, text, include.getNamespace(), seen);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** As Minecraft: {"name", "type", "count", "values"}; one value may stand for all. */
    private static Uniform parseUniform(JsonObject json) {
        String uniformName = string(json, "name");
        String typeName = string(json, "type");
        int type = Uniform.getTypeFromString(typeName);
        if (type < 0) throw new JsonParseException("Invalid type " + typeName + " of uniform " + uniformName);
        JsonElement countJson = json.get("count");
        if (countJson == null) throw new JsonParseException("Missing count of uniform " + uniformName);
        int count = countJson.getAsInt();
        JsonArray values = array(json, "values");
        if (values == null) throw new JsonParseException("Missing values of uniform " + uniformName);
        if (values.size() != count && values.size() > 1)
            throw new JsonParseException("Invalid amount of values specified for " + uniformName + " (expected " + count
                    + ", found " + values.size() + ")");
        float[] v = new float[Math.max(count, 16)];
        int j = 0;
        for (JsonElement e : values) v[j++] = e.getAsFloat();
        for (; j < count && values.size() == 1; j++) v[j] = v[0];
        int offset = count > 1 && count <= 4 && type < Uniform.UT_MAT2 ? count - 1 : 0;
        Uniform u = new Uniform(uniformName, type + offset, count);
        if (type <= Uniform.UT_INT4) {
            int[] ints = new int[count];
            for (int i = 0; i < count; i++) ints[i] = (int) v[i];
            if (count == 1) u.set(ints[0]);
            else if (count == 2) u.set(ints[0], ints[1]);
            else if (count == 3) u.set(ints[0], ints[1], ints[2]);
            else u.set(ints[0], ints[1], ints[2], ints[3]);
        } else {
            float[] floats = new float[count];
            System.arraycopy(v, 0, floats, 0, count);
            u.set(floats);
        }
        return u;
    }

    public int getId() { return programId; }

    /** The uniform of that name in the program, or null. */
    @Nullable
    public Uniform getUniform(String name) {
        return uniformMap.get(name);
    }

    /** The texture a sampler holds: an int id, a RenderTarget (its colour) or an AbstractTexture. */
    public void setSampler(String name, Object textureId) {
        samplerMap.put(name, textureId);
    }

    /** The texture id a sampler would be bound to now, or 0. */
    public int samplerTexture(String name) {
        Object o = samplerMap.get(name);
        if (o instanceof RenderTarget t) return t.getColorTextureId();
        if (o instanceof AbstractTexture t) return t.getId();
        if (o instanceof Integer i) return i;
        return 0;
    }

    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        for (int i = 0; i < 12; i++) setSampler("Sampler" + i, RenderSystem.getShaderTexture(i));
        if (MODEL_VIEW_MATRIX != null) MODEL_VIEW_MATRIX.set(modelView);
        if (PROJECTION_MATRIX != null) PROJECTION_MATRIX.set(projection);
        if (COLOR_MODULATOR != null) COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        if (GLINT_ALPHA != null) GLINT_ALPHA.set(RenderSystem.getShaderGlintAlpha());
        if (FOG_START != null) FOG_START.set(RenderSystem.getShaderFogStart());
        if (FOG_END != null) FOG_END.set(RenderSystem.getShaderFogEnd());
        if (FOG_COLOR != null) FOG_COLOR.set(RenderSystem.getShaderFogColor());
        if (FOG_SHAPE != null) FOG_SHAPE.set(RenderSystem.getShaderFogShape().getIndex());
        if (TEXTURE_MATRIX != null) TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
        if (GAME_TIME != null) GAME_TIME.set(RenderSystem.getShaderGameTime());
        if (SCREEN_SIZE != null) SCREEN_SIZE.set((float) window.getWidth(), (float) window.getHeight());
        if (LINE_WIDTH != null && (mode == VertexFormat.Mode.LINES || mode == VertexFormat.Mode.LINE_STRIP))
            LINE_WIDTH.set(RenderSystem.getShaderLineWidth());
        RenderSystem.setupShaderLights(this);
    }

    /** Makes the program current, binds each sampler's texture to its unit and uploads the uniforms set since. */
    public void apply() {
        RenderSystem.assertOnRenderThread();
        // Minecraft's apply has no such check; here, applying after close() throws.
        if (closed) throw new IllegalStateException("applying a closed shader " + name);
        GlStateManager._glUseProgram(programId);
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            String sampler = samplerNames.get(i);
            if (samplerMap.get(sampler) == null) continue;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(samplerTexture(sampler));
            GL20.glUniform1i(samplerLocations.get(sampler), i);
        }
        GlStateManager._activeTexture(active);
        for (Uniform u : uniforms) u.upload();
    }

    public void clear() {
        RenderSystem.assertOnRenderThread();
        GlStateManager._glUseProgram(0);
        int active = GlStateManager._getActiveTexture();
        for (int i = 0; i < samplerNames.size(); i++) {
            if (samplerMap.get(samplerNames.get(i)) != null) {
                GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
                GlStateManager._bindTexture(0);
            }
        }
        GlStateManager._activeTexture(active);
    }

    @Override
    public void close() {
        for (Uniform u : uniforms) u.close();
        GlStateManager.glDeleteProgram(programId);
        closed = true;
    }
}
