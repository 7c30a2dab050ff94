#version 450

layout(set = 0, binding = 1) uniform sampler2DArray Atlas;
layout(set = 0, binding = 2) uniform sampler2D Lightmap;

layout(location = 0) in vec2 texCoord;
layout(location = 1) flat in vec4 region;
layout(location = 2) flat in int layer;
layout(location = 3) flat in vec4 vertexColor;
layout(location = 4) flat in vec4 overlayColor;
layout(location = 5) flat in vec2 lightmapCoord;
layout(location = 6) flat in int flags;

layout(location = 0) out vec4 fragColor;

void main() {
#ifdef GLINT
    // The scrolling glint texture repeats inside its region.
    vec2 uv = fract(texCoord);
#else
    vec2 uv = texCoord;
#endif
    vec4 color = texture(Atlas, vec3(region.xy + uv * region.zw, float(layer))) * vertexColor;
#ifndef GLINT
    if (color.a < 0.1) {
        discard;
    }
    if ((flags & 2) != 0) {
        color.rgb *= texture(Lightmap, lightmapCoord).rgb;
    }
    color.rgb = mix(color.rgb, overlayColor.rgb, overlayColor.a);
#endif
    fragColor = color;
}
