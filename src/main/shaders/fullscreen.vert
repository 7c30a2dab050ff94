#version 450

// One triangle over the whole target, drawn with draw(3) and no vertex buffer. texCoord is 0..1
// across the target, 0 at the bottom left as in GL.

const vec2 POSITIONS[3] = vec2[](vec2(-1.0, -1.0), vec2(3.0, -1.0), vec2(-1.0, 3.0));

layout(location = 0) out vec2 texCoord;

void main() {
    vec2 position = POSITIONS[gl_VertexIndex];
    texCoord = position * 0.5 + 0.5;
    gl_Position = vec4(position, 0.0, 1.0);
}
