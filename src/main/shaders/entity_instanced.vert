#version 450

// Instanced model boxes from EntityInstancedRenderer. Each instance is one box: the unit cube
// (24 vertices, four per face, faces in the order +Z, -Z, -X, +X, +Y, -Y of ModelBoxUvStore)
// placed by the instance's model matrix. GLINT is defined for entity_instanced_glint.

// One 176-byte record per box (std430), written by EntityModelCollector.
struct Instance {
    mat4 model;     // modelview x box transform, column-major
    uint uvs[12];   // two packed UV corners per face (packUV: u low 16 bits, v high, unorm)
    vec4 region;    // the texture in its atlas layer: offset xy, size zw, 0..1
    int layer;      // atlas layer
    int lightU;     // block light 0..15
    int lightV;     // sky light 0..15
    uint color;     // packRGBA: r low byte .. a high byte
    uint overlay;   // packRGBA, mixed over the colour by its alpha
    float tm00;     // texture matrix: u' = tm00 u + tm01 v + tm30, v' = tm10 u + tm11 v + tm31
    float tm01;
    float tm10;
    float tm11;
    float tm30;
    float tm31;
    int flags;      // bit 0: lighting, bit 1: lightmap
};

layout(std430, set = 0, binding = 0) readonly buffer Instances {
    Instance instances[];
};

layout(push_constant) uniform PushConstants {
    layout(row_major) mat4 viewProjection;
    int instanceOffset;
    float pad0;
    float pad1;
    float pad2;
    vec4 lightDirection0;  // xyz in eye space
    vec4 lightDirection1;
} pc;

const vec3 FACE_NORMALS[6] = vec3[](
    vec3(0.0, 0.0, 1.0), vec3(0.0, 0.0, -1.0), vec3(-1.0, 0.0, 0.0),
    vec3(1.0, 0.0, 0.0), vec3(0.0, 1.0, 0.0), vec3(0.0, -1.0, 0.0)
);

layout(location = 0) in vec3 position;  // unit cube corner, +-0.5
layout(location = 1) in vec2 corner;    // per axis 0 takes the face's first UV corner, 1 its second

layout(location = 0) out vec2 texCoord;
layout(location = 1) flat out vec4 region;
layout(location = 2) flat out int layer;
layout(location = 3) flat out vec4 vertexColor;
layout(location = 4) flat out vec4 overlayColor;
layout(location = 5) flat out vec2 lightmapCoord;
layout(location = 6) flat out int flags;

void main() {
    Instance instance = instances[gl_InstanceIndex + pc.instanceOffset];
    int face = gl_VertexIndex / 4;

    gl_Position = pc.viewProjection * (instance.model * vec4(position, 1.0));

    vec2 uv = mix(unpackUnorm2x16(instance.uvs[face * 2]), unpackUnorm2x16(instance.uvs[face * 2 + 1]), corner);
    texCoord = vec2(
        instance.tm00 * uv.x + instance.tm01 * uv.y + instance.tm30,
        instance.tm10 * uv.x + instance.tm11 * uv.y + instance.tm31
    );
    region = instance.region;
    layer = instance.layer;
    vertexColor = unpackUnorm4x8(instance.color);
    overlayColor = unpackUnorm4x8(instance.overlay);
    lightmapCoord = (vec2(instance.lightU, instance.lightV) + 0.5) / 16.0;
    flags = instance.flags;

#ifndef GLINT
    // With lighting on: two directional lights, diffuse 0.6 each, ambient 0.4, as the game sets them up.
    if ((instance.flags & 1) != 0) {
        vec3 normal = normalize(transpose(inverse(mat3(instance.model))) * FACE_NORMALS[face]);
        float light = max(dot(normal, normalize(pc.lightDirection0.xyz)), 0.0)
            + max(dot(normal, normalize(pc.lightDirection1.xyz)), 0.0);
        vertexColor.rgb *= min(1.0, 0.4 + 0.6 * light);
    }
#endif
}
