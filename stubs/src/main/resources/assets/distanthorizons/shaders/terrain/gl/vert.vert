#version 330 core
in vec3 vPosition;
in vec4 color;
in uvec2 irisData;
uniform mat4 uCombinedMatrix;
uniform vec3 uModelOffset;
out vec4 vertexColor;
out vec3 vertexWorldPos;

void main() {
    vertexWorldPos = vPosition + uModelOffset;
    vertexColor = color;
    gl_Position = uCombinedMatrix * vec4(vertexWorldPos, 1.0);
}
