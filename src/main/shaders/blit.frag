#version 450

// blit samples with GL's texture coordinates; blit_flipped (FLIP_Y) turns them upside down, which
// copies an image rendered under the Y-flipped viewport the right way up.

layout(set = 0, binding = 0) uniform sampler2D Texture;

layout(location = 0) in vec2 texCoord;

layout(location = 0) out vec4 fragColor;

void main() {
#ifdef FLIP_Y
    fragColor = texture(Texture, vec2(texCoord.x, 1.0 - texCoord.y));
#else
    fragColor = texture(Texture, texCoord);
#endif
}
