#version 450

#include "push_constants.glsl"

// The binding number is the texture unit the sampler reads.
#ifdef HAS_TEXTURE
layout(set = 0, binding = 0) uniform sampler2D Texture;
#endif
layout(set = 0, binding = 1) uniform sampler2D Lightmap;

layout(location = 0) in vec4 vertexColor;
layout(location = 1) in vec2 texCoord0;
layout(location = 2) in vec2 lightmapCoord;
layout(location = 3) in float fogDistance;

layout(location = 0) out vec4 fragColor;

void main() {
    vec4 color = vertexColor;
#ifdef HAS_TEXTURE
    color *= texture(Texture, texCoord0);
#endif
    if ((pc.flags & 2u) != 0u) {
        color.rgb *= texture(Lightmap, lightmapCoord).rgb;
    }
    if (pc.alphaCutout > 0.0 && color.a < pc.alphaCutout) {
        discard;
    }
    color.rgb = mix(color.rgb, pc.overlayColor.rgb, pc.overlayColor.a);
    if (pc.fogEnd > pc.fogStart) {
        float visibility = clamp((pc.fogEnd - fogDistance) / (pc.fogEnd - pc.fogStart), 0.0, 1.0);
        color.rgb = mix(pc.fogColor.rgb, color.rgb, visibility);
    }
    fragColor = color;
}
