package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.GraphiteRenderer;
import gg.quavitia.graphite.compatibility.IVertexFormat;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.VBO;

import java.nio.ByteBuffer;

import net.minecraft.unmapped.C_26773790;
import net.minecraft.unmapped.C_54305154;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Backs the game's vertex buffers with a {@link VBO}: the data goes into a Graphite buffer, and a
 * draw records it with the pipeline of the buffer's format under the current state.
 */
@Mixin(C_54305154.class)
public class MixinVertexBuffer {
    @Shadow @Final private C_26773790 vertexFormat;

    @Unique private final VBO graphite$vbo = new VBO();

    @Overwrite
    public void bufferData(ByteBuffer data) {
        graphite$vbo.upload(data, vertexFormat, data.limit() / vertexFormat.m_87337626());
    }

    @Overwrite
    public void m_74445395(int mode) {
        RenderState.INSTANCE.setTopologyFromGl(mode);
        String key = ((IVertexFormat) vertexFormat).graphite$pipelineKey(!RenderState.depthTest);
        graphite$vbo.drawWithShader(RenderSystem.modelView(), RenderSystem.INSTANCE.projection(),
            GraphiteRenderer.INSTANCE.getOrCreatePipeline(key, vertexFormat), mode);
    }
}
