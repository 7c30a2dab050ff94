/*
 * Replaces the body of m_56354013 so a buffer builder's vertex data goes to GraphiteDraw.draw. The
 * call also passes the builder's m_06051074 value, its format, its m_34710145 value, and a
 * pipeline key taken from that format. The matrices are flushed before the draw.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.GraphiteDraw;
import gg.quavitia.graphite.compatibility.IVertexFormat;
import gg.quavitia.graphite.mixins.access.ABufferBuilder;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Renderer;

import net.minecraft.unmapped.C_17281583;
import net.minecraft.unmapped.C_26773790;
import net.minecraft.unmapped.C_93396801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_17281583.class)
public class MixinBufferRenderer {

    /**
     * Submits the buffer builder's vertices through Graphite while a frame is recording.
     * With depth testing off the GUI-plane pipeline key is selected.
     */
    @Overwrite
    public void m_56354013(C_93396801 bufferBuilder) {
        // When m_34710145() is zero or below, nothing is submitted and no matrices are flushed.
        if (bufferBuilder.m_34710145() <= 0) return;
        if (!Renderer.isRecording()) return;
        // The flush happens after both early exits, so skipped calls leave the matrices pending.
        RenderSystem.flushMatrices();
        // With depth testing on, guiPlane is false and the format gives its non-GUI key.
        boolean guiPlane = !RenderState.depthTest;
        C_26773790 format = bufferBuilder.m_94117291();
        GraphiteDraw.draw(
            ((ABufferBuilder) bufferBuilder).getBuffer(),
            bufferBuilder.m_06051074(),
            format,
            bufferBuilder.m_34710145(),
            ((IVertexFormat) format).graphite$pipelineKey(guiPlane)
        );
    }

}
