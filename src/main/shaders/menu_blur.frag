#version 450

// One pass of a separable Gaussian blur. The shader colour carries the source size (xy) and the
// radius in texels along x or y (zw); the overlay alpha carries the fade, written as the alpha the
// composite blends with.

#include "push_constants.glsl"

layout(set = 0, binding = 0) uniform sampler2D Texture;

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

const float WEIGHTS[5] = float[](0.227027, 0.1945946, 0.1216216, 0.054054, 0.016216);

void main() {
    // Flipped as in blit_flipped, so every pass keeps the image the right way up.
    vec2 uv = vec2(texCoord.x, 1.0 - texCoord.y);
    vec2 texelStep = pc.shaderColor.zw / pc.shaderColor.xy;
    vec3 color = texture(Texture, uv).rgb * WEIGHTS[0];
    for (int i = 1; i < 5; i++) {
        color += texture(Texture, uv + texelStep * float(i)).rgb * WEIGHTS[i];
        color += texture(Texture, uv - texelStep * float(i)).rgb * WEIGHTS[i];
    }
    fragColor = vec4(color, pc.overlayColor.a);
}
