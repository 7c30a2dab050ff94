#version 450

// The shader of every core_buffers_*, gui_* and clouds key. The key's vertex format decides which
// of HAS_COLOR, HAS_TEXTURE, HAS_LIGHTMAP and HAS_NORMAL are defined (locations as
// VertexFormatMapper gives them).

#include "push_constants.glsl"

layout(location = 0) in vec3 position;
#ifdef HAS_COLOR
layout(location = 1) in vec4 color;
#endif
#ifdef HAS_TEXTURE
layout(location = 2) in vec2 uv0;
#endif
#ifdef HAS_LIGHTMAP
layout(location = 3) in ivec2 uv2;
#endif
#ifdef HAS_NORMAL
layout(location = 4) in vec3 normal;
#endif

layout(location = 0) out vec4 vertexColor;
layout(location = 1) out vec2 texCoord0;
layout(location = 2) out vec2 lightmapCoord;
layout(location = 3) out float fogDistance;

void main() {
    gl_Position = pc.mvp * vec4(position + pc.modelOffset, 1.0);
    // Under a perspective projection w is the distance along the view axis.
    fogDistance = gl_Position.w;

    // As in GL, a vertex that carries its own colour is drawn in it, whatever the current colour.
#ifdef HAS_COLOR
    vertexColor = color;
#else
    vertexColor = pc.shaderColor;
#endif
#ifdef HAS_NORMAL
    // Two directional lights, diffuse 0.6 each, ambient 0.4, as the game sets them up.
    if ((pc.flags & 1u) != 0u) {
        vec3 n = normalize(normal);
        float light = max(dot(n, pc.lightDirection0.xyz), 0.0) + max(dot(n, pc.lightDirection1.xyz), 0.0);
        vertexColor.rgb *= min(1.0, 0.4 + 0.6 * light);
    }
#endif

    texCoord0 = vec2(0.0);
#ifdef HAS_TEXTURE
    texCoord0 = (pc.textureMatrix * vec4(uv0, 0.0, 1.0)).xy;
#endif

    // Lightmap coordinates run 0..240; the game's lightmap texture matrix maps them to (c + 8) / 256.
#ifdef HAS_LIGHTMAP
    lightmapCoord = (vec2(uv2) + 8.0) / 256.0;
#else
    lightmapCoord = (pc.lightmapCoords + 8.0) / 256.0;
#endif
}
