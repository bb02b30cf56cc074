#version 150

// Whitecap's wave sheet, vertex stage: lifts each corner of a tile on the swell and the breaker bands.
// Corners are tile-local; Origin and CameraFraction make them camera-relative.

in vec3 Position;   // tile-local x, z (0..16); y is the surface height
in vec4 Color;      // rgb water tint, a surf energy
in vec2 UV0;        // shore distance D, water depth
in ivec2 UV1;       // amplitude x4096 (or 8192 + current code); corner flags
in ivec2 UV2;       // block and sky light

uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform int FogShape;

uniform vec3 Origin;
uniform vec2 CameraFraction;
uniform vec4 PortalClip;
uniform vec4 SeaOrigin;

uniform mat4 SeaWaves[4];   // per wave train: m, n, amplitude, phase (turns)
uniform mat4 SeaOmega;      // per wave train: angular speed
uniform vec4 SeaInfo;       // trains per system (xyz), inverse sigma (w)
uniform vec4 SeaRegion;     // drift (xy), variety (z), surf clock in bands (w)
uniform vec4 SeaSurf;       // band spacing (x), warp (y), sets (z), irregularity (w)
uniform vec4 Tuning;        // swell height, opacity, foam, field radius
uniform vec4 Tuning2;       // surf strength, fresnel, sun glint, largest displacement
uniform int DebugMode;

out vec3 vRel;
out vec2 vLocal;
out vec4 vTint;
out vec4 vLight;
out vec3 vNormal;
out float vShore;
out float vCrest;
out float vRise;
out float vDry;
out float vCurrent;
out float vFogDistance;

const float TAU = 6.2831853;

float softclip(float u) {
    float a = abs(u);
    if (a <= 0.6) return u;
    float r = 0.6 + 0.4 * (1.0 - exp(-(a - 0.6) / 0.4));
    return u < 0.0 ? -r : r;
}

// The normalised swell at a lattice corner, in [0, 1]: the spectrum's trains with their second harmonic,
// soft-clipped (the CPU's WaveModel.swell with neutral regional weights). Also its slope per block and its rise
// per second, both in the same normalised units.
float swell(ivec2 corner, out vec2 slope, out float rise) {
    int trains = min(16, int(SeaInfo.x + SeaInfo.y + SeaInfo.z));
    float sum = 0.0;
    slope = vec2(0.0);
    rise = 0.0;
    for (int i = 0; i < 16; i++) {
        if (i >= trains) break;
        vec4 w = SeaWaves[i / 4][i % 4];
        int q = (int(w.x) * corner.x + int(w.y) * corner.y) & 1023;
        float th = TAU * (float(q) / 1024.0 - w.w);
        float s = sin(th) + 0.44 * sin(2.0 * th);
        sum += w.z * (cos(th) + 0.22 * cos(2.0 * th));
        slope -= w.z * s * (TAU / 1024.0) * w.xy;
        rise += w.z * s * SeaOmega[i / 4][i % 4];
    }
    float k = SeaInfo.w * 0.41666666;
    float u = sum * k;
    float clipSlope = abs(u) <= 0.6 ? 1.0 : exp(-(abs(u) - 0.6) / 0.4);
    slope *= 0.5 * k * clipSlope;
    rise *= 0.5 * k * clipSlope;
    return 0.5 + 0.5 * softclip(u);
}

// A breaker band: a quick rise, a decay, and a taper to nothing at the band's end.
float band(float x, float spacing) {
    float rise = smoothstep(0.0, 0.9, x);
    float fall = 0.28 + 0.72 * (1.0 - smoothstep(0.9, 4.8, x));
    float end = 1.0 - smoothstep(spacing - 4.0, spacing, x);
    return rise * fall * exp(-0.1375 * x) * end;
}

void main() {
    int raw = UV1.x & 0xFFFF;
    int flags = UV1.y & 0xFFFF;
    bool dry = (flags & 1) != 0;
    bool current = !dry && raw >= 8192;
    float amp = current ? 1.0 : float(raw) / 4096.0;
    float clearance = float((flags >> 3) & 127);
    float d = UV0.x;
    float depth = UV0.y;
    float energy = Color.a;

    vec3 rel = Position + Origin - vec3(CameraFraction.x, 0.0, CameraFraction.y);
    float dist2D = length(rel.xz);
    float dist3D = length(rel);

    // Fade to flat water at the edge of the field, and keep the lift under the clearance above the water.
    float taper = clamp(Tuning.w * 0.1, 4.0, 64.0);
    float fade = 1.0 - smoothstep(Tuning.w - taper, Tuning.w, dist2D);
    float room = clamp((clearance + 0.011111104) / max(Tuning2.w, 0.0001), 0.0, 1.0);
    float share = fade * room;

    ivec2 corner = (ivec2(SeaOrigin.xy) + ivec2(round(Position.xz))) & 1023;
    vec2 slope;
    float rise;
    float crest = swell(corner, slope, rise);
    float gate = smoothstep(1.0, 9.0, d);
    gate += (1.0 - gate) * smoothstep(6.0, 14.0, depth);
    float swellAmp = Tuning.x * smoothstep(1.5, 6.0, depth) * gate * amp;

    float ridgeEnv = (1.0 - smoothstep(13.0, 25.0, d)) * (0.3 + 0.7 * smoothstep(0.0, 8.0, d));
    float spacing = max(SeaSurf.x, 4.0);
    float lane = SeaRegion.w + d / spacing;
    float surf = Tuning2.x * 0.55 * ridgeEnv * energy * band(fract(lane) * spacing, spacing);

    bool flatSea = DebugMode != 0 && DebugMode != 4;
    float lift = 0.015 + 0.00046 * dist3D;
    if (!flatSea && !dry) lift += share * (swellAmp * crest + surf);
    rel.y += lift;

    gl_Position = ProjMat * ModelViewMat * vec4(rel, 1.0);
    gl_ClipDistance[0] = dot(PortalClip, vec4(rel, 1.0));

    vRel = rel;
    vLocal = Position.xz;
    vTint = Color;
    vLight = texture(Sampler2, clamp(vec2(UV2) / 256.0, vec2(0.5 / 16.0), vec2(15.5 / 16.0)));
    vec2 s = flatSea ? vec2(0.0) : share * swellAmp * slope;
    vNormal = normalize(vec3(-s.x, 1.0, -s.y));
    vShore = d;
    vCrest = flatSea ? 0.5 : crest;
    vRise = flatSea ? 0.0 : share * swellAmp * rise;
    vDry = dry ? 1.0 : 0.0;
    vCurrent = current ? 1.0 : 0.0;
    vFogDistance = FogShape == 0 ? length(rel) : max(length(rel.xz), abs(rel.y));
}
