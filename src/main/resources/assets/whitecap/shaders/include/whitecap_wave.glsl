// Whitecap's swell for the host programs it patches (a shader pack's water and terrain, Distant Horizons' far
// water): this frame's wave trains summed at a block corner, as the sheet sums them. Its uniforms are set by
// WaveClock.writeFrame, under these names prefixed whitecap_.

uniform mat4 SeaWaves[4];   // per wave train: m, n, amplitude, phase (turns)
uniform mat4 SeaOmega;      // per wave train: angular speed
uniform vec4 SeaInfo;       // trains per system (xyz), inverse sigma (w)
uniform vec4 SeaRegion;     // drift (xy), variety (z), surf clock in bands (w)
uniform vec4 Tuning;        // swell height, opacity, foam, field radius

const float TAU = 6.2831853;

float softclip(float u) {
    float a = abs(u);
    if (a <= 0.6) return u;
    float r = 0.6 + 0.4 * (1.0 - exp(-(a - 0.6) / 0.4));
    return u < 0.0 ? -r : r;
}

// The normalised swell at a lattice corner (world corner & 1023), in [0, 1]; its slope per block and its rise per
// second in the same units.
float swellAt(ivec2 corner, out vec2 slope, out float rise) {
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
