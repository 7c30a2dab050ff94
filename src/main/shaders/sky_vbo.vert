#version 450

// Sun, moon and end sky from SkyVboRenderer: 20-byte vertices, position then texture coordinates.

#include "push_constants.glsl"

layout(location = 0) in vec3 position;
layout(location = 1) in vec2 uv;

layout(location = 0) out vec2 texCoord;
layout(location = 1) out float fogDistance;

void main() {
    gl_Position = pc.mvp * vec4(position, 1.0);
    fogDistance = gl_Position.w;
    texCoord = uv;
}
