#version 150

// Whitecap's wave sheet, fragment stage: the water sprite tinted by the biome, lit by the lightmap and the sun,
// with fresnel toward the sky, foam on crests and in the surf, rain on the tiles it falls on, the captured scene
// seen through clear water, and holes where a hull keeps the sea out.

uniform sampler2D Sampler0;   // block atlas (the water sprites)
uniform sampler2D Sampler1;   // noise
uniform sampler2D Sampler3;   // foam
uniform sampler2D Sampler4;   // hull masks
uniform sampler2D Sampler5;   // scene depth copy
uniform sampler2D Sampler6;   // scene colour copy

uniform vec4 ColorModulator;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

uniform int LidPass;
uniform int HullPass;
uniform int SceneMode;
uniform vec2 SceneSize;
uniform mat4 InvProjMat;
uniform int HullCount;
uniform int HullAbove;
uniform int HullTile;
uniform mat4 HullMat[16];
uniform float HullRect[64];

uniform vec2 FoamOrigin;
uniform vec2 NoiseOrigin;
uniform ivec2 SpriteOrigin;
uniform int SpriteScale;
uniform vec4 WaterSpriteUV;
uniform vec4 FlowSpriteUV;
uniform float TileFade;
uniform float TileRain;

uniform vec4 SeaRegion;
uniform vec4 SeaMod;
uniform vec4 SeaSurf;
uniform vec4 SeaLook;       // whitecaps, wind lattice direction (yz), cap travel
uniform float SurfTravel;
uniform vec3 SunDir;
uniform vec3 SkyColor;
uniform vec4 Tuning;
uniform vec4 Tuning2;
uniform vec4 Weather;       // rain, thunder, moon brightness, effect clock
uniform vec4 Effects;       // wave lighting, shore foam, weather effects, caustics
uniform vec4 WaterParams;   // clarity (blocks), refraction
uniform int Style;
uniform int DebugMode;

in vec3 vRel;
in vec2 vLocal;
in vec4 vTint;
in vec4 vLight;
in vec3 vNormal;
in float vShore;
in float vCrest;
in float vRise;
in float vDry;
in float vCurrent;
in float vFogDistance;

out vec4 fragColor;

// Whether a staged hull on this tile holds the point: its mask word's bit for the point's layer is set.
bool heldByHull(vec3 rel) {
    for (int i = 0; i < 16; i++) {
        if (i >= HullCount) break;
        if (((HullTile >> i) & 1) == 0) continue;
        vec3 g = (HullMat[i] * vec4(rel, 1.0)).xyz;
        vec4 r = vec4(HullRect[i * 4], HullRect[i * 4 + 1], HullRect[i * 4 + 2], HullRect[i * 4 + 3]);
        if (g.x < 0.0 || g.z < 0.0 || g.x >= r.z || g.z >= r.w) continue;
        // Boats and rafts are dry all the way up; a ship only inside its own layers.
        float layer = ((HullAbove >> i) & 1) != 0 ? clamp(g.y, 0.0, 31.5) : g.y;
        if (layer < 0.0 || layer >= 32.0) continue;
        uvec4 t = uvec4(texelFetch(Sampler4, ivec2(r.xy + floor(g.xz)), 0) * 255.0 + 0.5);
        uint word = t.r | (t.g << 8) | (t.b << 16) | (t.a << 24);
        if (((word >> uint(layer)) & 1u) != 0u) return true;
    }
    return false;
}

void main() {
    bool held = HullCount > 0 && HullTile != 0 && heldByHull(vRel);
    if (HullPass == 1 ? !held : held) discard;
    if (LidPass != 0) {
        // The lid writes depth only.
        fragColor = vec4(0.0);
        return;
    }

    if (DebugMode == 2) {
        fragColor = vec4(fract(vShore / 4.0) < 0.12 ? 1.0 : 0.0, clamp(vShore / 28.0, 0.0, 1.0), vTint.a, 1.0);
        return;
    }

    vec2 wind = normalize(SeaLook.yz + vec2(1e-4, 0.0));
    vec2 noiseAt = NoiseOrigin + vLocal + SeaRegion.xy;
    float ripple = texture(Sampler1, (noiseAt + wind * SurfTravel) / 64.0).r - 0.5;
    float patch = texture(Sampler1, noiseAt / max(SeaMod.x, 1.0)).g;

    vec3 n = Effects.x > 0.5 ? normalize(vNormal + vec3(wind.x, 0.0, wind.y) * ripple * 0.08) : vec3(0.0, 1.0, 0.0);
    vec3 v = normalize(-vRel);

    // The water sprite, repeated SpriteScale times as the pack's big water texture is.
    float scale = float(max(SpriteScale, 1));
    vec2 cell = fract((vec2(SpriteOrigin) + vLocal) / scale);
    vec4 uvs = vCurrent > 0.5 ? FlowSpriteUV : WaterSpriteUV;
    vec3 water = texture(Sampler0, mix(uvs.xy, uvs.zw, cell)).rgb * vTint.rgb * (0.94 + 0.12 * patch);
    if (Style == 1) water *= vec3(0.82, 0.94, 1.06);

    float day = clamp(SunDir.y * 4.0, 0.0, 1.0);
    vec3 lit = water * vLight.rgb;
    float fresnel = clamp(Tuning2.y * pow(1.0 - clamp(dot(n, v), 0.0, 1.0), 5.0), 0.0, 1.0);
    vec3 sky = SkyColor * (0.35 + 0.65 * day) * mix(1.0, 0.6, Weather.y);
    vec3 color = mix(lit, sky, fresnel);

    vec3 sun = normalize(SunDir + vec3(0.0, 0.0, 1e-4));
    float glint = pow(clamp(dot(reflect(-v, n), sun), 0.0, 1.0), 180.0) * Tuning2.z
            * mix(day, 0.3 * Weather.z, 1.0 - day) * (1.0 - Weather.x);
    color += vec3(glint);

    // Foam: whitecaps on the high, rising crests and the surf near the shore, broken up by the foam texture.
    vec2 foamAt = (FoamOrigin + vLocal + wind * SeaLook.w) / 64.0;
    float foamTex = texture(Sampler3, foamAt).r;
    float caps = SeaLook.x * smoothstep(0.68 - 0.08 * SeaRegion.z, 0.92, vCrest) * (0.6 + 0.4 * clamp(vRise * 4.0, 0.0, 1.0));
    float bands = mix(1.0, 0.6 + 0.8 * patch, SeaSurf.w);
    float surf = Effects.y * smoothstep(0.25, 0.9, vTint.a) * (1.0 - smoothstep(2.0, 12.0, vShore)) * bands;
    float foam = clamp((caps + surf) * foamTex * Tuning.z * 1.6, 0.0, 1.0);
    color = mix(color, vLight.rgb * (0.75 + 0.25 * day), foam);

    // Rain pocks on tiles where it rains.
    if (Effects.z > 0.5 && TileRain > 0.5 && Weather.x > 0.0) {
        float drops = texture(Sampler1, vLocal * 0.5 + vec2(Weather.w * 1.7, Weather.w * 0.9)).b;
        color += vec3(smoothstep(0.93, 1.0, drops) * 0.25 * Weather.x);
    }

    float alpha = Tuning.y * mix(0.62, 0.95, fresnel);
    alpha = max(alpha, foam);
    alpha *= 1.0 - 0.6 * vDry;

    // Clear water: the scene behind the sheet shows through as far as the water is clear.
    if (SceneMode == 1) {
        vec2 suv = gl_FragCoord.xy / SceneSize;
        vec2 bent = suv + n.xz * 0.02 * WaterParams.y;
        float floorDepth = texture(Sampler5, bent).r;
        vec4 p = InvProjMat * vec4(bent * 2.0 - 1.0, floorDepth * 2.0 - 1.0, 1.0);
        float thickness = max(length(p.xyz / p.w) - length(vRel), 0.0);
        float clear = exp(-thickness / max(WaterParams.x, 0.5)) * (1.0 - fresnel) * (1.0 - foam);
        vec3 under = texture(Sampler6, bent).rgb;
        if (Effects.w > 0.5) under *= 1.0 + 0.25 * smoothstep(0.55, 0.8, texture(Sampler1, noiseAt / 8.0 + Weather.w * 0.05).r);
        color = mix(color, under * mix(vec3(1.0), vTint.rgb, 0.35), clear);
        alpha = 1.0;
    }

    // Far water fades into the horizon colour, then the world's fog over all.
    color = mix(color, sky, smoothstep(Tuning.w * 0.75, Tuning.w, length(vRel.xz)) * 0.5);
    float fog = vFogDistance <= FogStart ? 0.0 : vFogDistance < FogEnd ? smoothstep(FogStart, FogEnd, vFogDistance) : 1.0;
    color = mix(color, FogColor.rgb, fog * FogColor.a);

    fragColor = vec4(color, alpha * TileFade) * ColorModulator;
}
