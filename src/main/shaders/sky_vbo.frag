#version 450

#include "push_constants.glsl"

layout(set = 0, binding = 0) uniform sampler2D Texture;

layout(location = 0) in vec2 texCoord;
layout(location = 1) in float fogDistance;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 color = texture(Texture, texCoord) * pc.shaderColor;
    if (pc.alphaCutout > 0.0 && color.a < pc.alphaCutout) {
        discard;
    }
    if (pc.fogEnd > pc.fogStart) {
        float visibility = clamp((pc.fogEnd - fogDistance) / (pc.fogEnd - pc.fogStart), 0.0, 1.0);
        color.rgb = mix(pc.fogColor.rgb, color.rgb, visibility);
    }
    fragColor = color;
}
