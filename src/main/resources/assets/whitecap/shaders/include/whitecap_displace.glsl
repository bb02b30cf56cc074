// Where the sea lifts a host's vertex: the sea map's record of the block corner under it (SeaMap: one texel per
// corner, the sheet's own), the swell there, and the normal and tangent it tilts; the far sea's slope for Distant
// Horizons. Set by ForeignWaves.bind.

uniform usampler2D SeaMap;  // texel = world corner & (size - 1)
uniform ivec4 SeaCam;       // the camera's block (xyz); log2 of the sea map's size (w), 0 while it is not live
uniform vec4 SeaCamFrac;    // the camera within its block (xyz); 1 while the waves are on (w)
uniform ivec4 SeaCamMod;    // the camera's block x, z wrapped to 1024 (xy) and to 16384 (zw)
uniform vec4 SeaFar;        // far waves on (x), fading from (y) to (z) blocks, sea level (w)
uniform vec4 PackLook;      // how much of the swell's shading the pack's water takes (x)

const uint PRESENT = 32768u;
const uint LAND = 65536u;

// The sea map's record of the block corner nearest rel (camera-relative), or zero when the map is not live or
// holds another wrap of the world there.
uvec4 mapRecord(vec3 rel, out ivec2 corner) {
    corner = SeaCam.xz + ivec2(floor(SeaCamFrac.xz + rel.xz + 0.5));
    if (SeaCam.w == 0) return uvec4(0u);
    uvec4 t = texelFetch(SeaMap, corner & ((1 << SeaCam.w) - 1), 0);
    int tag = ((corner.x >> SeaCam.w) & 127) | (((corner.y >> SeaCam.w) & 127) << 7);
    return int(t.w >> 18u) == tag ? t : uvec4(0u);
}

// Lifts a vertex of the host's water as the sheet lifts its corner: h is the lift, s the slope it leaves (per
// block); look (crest, rise, amplitude, energy) and rec (shore distance, depth, energy) are what the foam reads.
// False where the map holds no water corner at the vertex's level (the sides under the surface, glass in the same
// pass), and while the waves are off. water: the vertex is the host's water; shadow: it is drawn into a shadow
// map, where only the lift counts.
bool Lift(vec3 rel, bool water, bool shadow, bool foam, out float h, out vec2 s, out vec4 look, out vec3 rec) {
    h = 0.0;
    s = vec2(0.0);
    look = vec4(0.0);
    rec = vec3(0.0);
    if (!water || SeaCamFrac.w < 0.5) return false;
    ivec2 corner;
    uvec4 t = mapRecord(rel, corner);
    if ((t.w & PRESENT) == 0u) return false;
    float y = float(SeaCam.y) + SeaCamFrac.y + rel.y;
    if (abs(y - uintBitsToFloat(t.y)) > 0.25) return false;
    float d = uintBitsToFloat(t.x);
    float amp = float(t.z & 65535u) / 4096.0;
    float depth = float((t.z >> 16u) & 4095u) * 0.25;
    float energy = float(t.w & 255u) / 255.0;
    vec2 slope;
    float rise;
    float crest = swellAt(corner & 1023, slope, rise);
    // As the sheet: no swell in the shallows, and none past the edge of the field.
    float gate = smoothstep(1.0, 9.0, d);
    gate += (1.0 - gate) * smoothstep(6.0, 14.0, depth);
    float taper = clamp(Tuning.w * 0.1, 4.0, 64.0);
    float a = Tuning.x * smoothstep(1.5, 6.0, depth) * gate * amp
            * (1.0 - smoothstep(Tuning.w - taper, Tuning.w, length(rel.xz)));
    h = a * crest;
    s = a * slope;
    if (foam && !shadow) {
        look = vec4(crest, a * rise, amp, energy);
        rec = vec3(d, depth, energy);
    }
    return true;
}

// A normal tilted by the slope s.
vec3 TiltNormal(vec3 n, vec2 s) {
    return normalize(n + vec3(-s.x, 0.0, -s.y));
}

// A tangent made square to the tilted normal again; its handedness (w) kept.
vec4 TiltTangent(vec4 t, vec3 n) {
    return vec4(normalize(t.xyz - n * dot(n, t.xyz)), t.w);
}

// The swell's slope under a far point (camera-relative), for the light on Distant Horizons' water; fade is how much
// of it shows there (none past the far range, none while far waves are off), height the swell in [0, 1].
vec2 FarSlope(vec3 pos, out float fade, out float height) {
    fade = 0.0;
    height = 0.5;
    if (SeaFar.x < 0.5 || SeaCamFrac.w < 0.5) return vec2(0.0);
    fade = 1.0 - smoothstep(SeaFar.y, SeaFar.z, length(pos.xz));
    ivec2 corner = SeaCam.xz + ivec2(floor(SeaCamFrac.xz + pos.xz + 0.5));
    vec2 slope;
    float rise;
    height = swellAt(corner & 1023, slope, rise);
    return Tuning.x * slope;
}
