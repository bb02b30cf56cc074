#version 330 core
in vec4 vertexColor;
in vec3 vertexWorldPos;
uniform float uFogEnd;
out vec4 fragColor;

void main() {
    float fog = smoothstep(0.0, uFogEnd, length(vertexWorldPos));
    fragColor = vec4(mix(vertexColor.rgb, vec3(0.62, 0.74, 0.9), fog), vertexColor.a);
}
