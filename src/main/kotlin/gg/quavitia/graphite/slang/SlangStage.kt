package gg.quavitia.graphite.slang

/**
 * Shader stages in the order of Slang's stage codes (1 = Vertex … 6 = Compute).
 */
enum class SlangStage {
    Vertex,
    Hull,
    Domain,
    Geometry,
    Fragment,
    Compute,
}
