package gg.quavitia.graphite.compatibility;

/**
 * Added to the game's vertex format by MixinIVertexFormat.
 */
public interface IVertexFormat {

    /**
     * Byte offset of element {@code i} within one vertex.
     */
    int getOffset(int i);

    /**
     * Shader key of the core pipeline for this format, cached per pass.
     */
    String graphite$pipelineKey(boolean guiPass);
}
