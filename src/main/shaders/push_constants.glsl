// The 256-byte push-constant block that GraphiteDraw and DirectPushConstants fill.
layout(push_constant) uniform PushConstants {
    mat4 mvp;              // projection x modelview
    vec4 shaderColor;
    vec4 fogColor;
    vec3 modelOffset;      // added to the position before the MVP
    float alphaCutout;     // 0: no alpha test
    float fogStart;
    float fogEnd;          // fog start and end are 0 while fog is off
    uint flags;            // 1: lighting, 2: lightmap
    float fogDensity;
    vec2 lightmapCoords;   // 0..240, used when the vertex has no lightmap coordinates
    vec2 screenSize;
    vec4 lightDirection0;  // xyz in model space
    vec4 lightDirection1;
    mat4 textureMatrix;
    vec4 overlayColor;     // mixed over the colour by its alpha
} pc;
