/*
 * Adds a cache to the vertex format class: an int array of element offsets and two pipeline keys,
 * one for GUI passes and one for world passes. Both constructors and the clear and add-element
 * methods call rebuildCache when they return. That call copies the offsets list into the array and
 * drops both keys, so getOffset and graphite$pipelineKey stay in step with the current element
 * list. Each key is computed by Pipelines on its first request after a rebuild.
 */
package gg.quavitia.graphite.mixins.render.vertex;

import gg.quavitia.graphite.compatibility.IVertexFormat;
import gg.quavitia.graphite.render.Pipelines;

import java.util.List;

import net.minecraft.unmapped.C_26773790;
import net.minecraft.unmapped.C_28271920;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(C_26773790.class)
public class MixinIVertexFormat implements IVertexFormat {

    @Shadow @Final private List<C_28271920> f_77733067;
    @Shadow @Final private List<Integer> f_35947310;

    @Unique
    private int[] offsetsArray;

    @Unique
    private String graphite$guiPipelineKey;
    @Unique
    private String graphite$worldPipelineKey;

    @Inject(method = "<init>()V", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        rebuildCache();
    }

    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_26773790;)V", at = @At("RETURN"))
    private void onCopyInit(C_26773790 format, CallbackInfo ci) {
        rebuildCache();
    }

    @Inject(method = "m_14371577", at = @At("RETURN"))
    private void onClear(CallbackInfo ci) {
        rebuildCache();
    }

    @Inject(method = "m_47489906", at = @At("RETURN"))
    private void onAddElement(C_28271920 element, CallbackInfoReturnable<C_26773790> cir) {
        rebuildCache();
    }

    /**
     * Has to run after each change to the offsets list, because getOffset reads only the copied
     * array and never the list.
     */
    @Unique
    private void rebuildCache() {
        // Convert the offsets list to a primitive array
        this.offsetsArray = this.f_35947310.stream().mapToInt(Integer::intValue).toArray();

        // Invalidate since any change to the elements means the shader pipeline key is invalid.
        this.graphite$guiPipelineKey = null;
        this.graphite$worldPipelineKey = null;
    }

    @Override
    public int getOffset(int i) {
        // Reads the copy made at the last rebuild; an index outside the offsets list throws
        // ArrayIndexOutOfBoundsException.
        return this.offsetsArray[i];
    }

    @Override
    public String graphite$pipelineKey(boolean guiPass) {
        String key = guiPass ? this.graphite$guiPipelineKey : this.graphite$worldPipelineKey;
        // Null means no key has been computed since the last rebuild; a null result from Pipelines
        // is stored too, so it is computed again on the next call.
        if (key == null) {
            key = Pipelines.getCorePipelineKey((C_26773790) (Object) this, guiPass);
            if (guiPass) {
                this.graphite$guiPipelineKey = key;
            } else {
                this.graphite$worldPipelineKey = key;
            }
        }

        return key;
    }
}
