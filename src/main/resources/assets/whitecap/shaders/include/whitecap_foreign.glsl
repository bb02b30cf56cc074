// The foam Whitecap lays on a shader pack's water, and the wash it runs up the pack's beaches. Set by
// ForeignWaves.bind and the pack's samplers (IrisWaves.addSamplers).

uniform sampler2D FoamTex;
uniform vec4 SeaLook;       // whitecaps (x), wind lattice direction (yz), cap travel (w)
uniform vec4 Effects;       // wave lighting, shore foam, weather effects, caustics (1 = on)

// How much foam lies at a point of the water (xz: its place in the foam texture's 64 blocks), from what Lift
// recorded there; col is the foam's colour, white.
float Foam(vec4 look, float d, float depth, float energy, vec2 xz, out vec3 col) {
    col = vec3(1.0);
    vec2 wind = normalize(SeaLook.yz + vec2(1e-4, 0.0));
    float tex = texture(FoamTex, (xz + wind * SeaLook.w) / 64.0).r;
    float caps = SeaLook.x * smoothstep(0.68 - 0.08 * SeaRegion.z, 0.92, look.x)
            * (0.6 + 0.4 * clamp(look.y * 4.0, 0.0, 1.0));
    float surf = Effects.y * smoothstep(0.25, 0.9, energy) * (1.0 - smoothstep(2.0, 12.0, d))
            * smoothstep(0.0, 1.0, depth);
    return clamp((caps + surf) * tex * Tuning.z * 1.6, 0.0, 1.0);
}

// The wash at a point of the ground (camera-relative): false where the map holds no beach the surf runs up. It
// comes up and goes back once a surf band: film is the water over the sand, wet the darkening it leaves, foam its
// froth; col is the froth's colour, white.
bool Wash(vec3 rel, out float foam, out vec3 col, out float film, out float wet) {
    foam = 0.0;
    col = vec3(1.0);
    film = 0.0;
    wet = 0.0;
    if (SeaCamFrac.w < 0.5 || Effects.y < 0.5) return false;
    ivec2 corner;
    uvec4 t = mapRecord(rel, corner);
    if ((t.w & LAND) == 0u) return false;
    float y = float(SeaCam.y) + SeaCamFrac.y + rel.y;
    if (y > uintBitsToFloat(t.y) + 0.25) return false;
    float energy = float(t.w & 255u) / 255.0;
    float reach = 0.5 + 0.5 * cos(TAU * SeaRegion.w);
    wet = energy;
    film = energy * reach;
    vec2 xz = vec2(corner & 63) + fract(SeaCamFrac.xz + rel.xz);
    foam = film * texture(FoamTex, xz / 64.0).r;
    return true;
}
