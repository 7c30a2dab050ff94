/*
 * Gives each C_67186370 an int array reached through ModelBoxUvAccess. When the constructor that
 * takes the part, texture offsets, position, sizes, inflate and mirror finishes, the array is set
 * to ModelBoxUvStore.compute of those inputs. Boxes built by any other constructor keep a null
 * array unless graphite$setUvData is called.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.ModelBoxUvAccess;
import gg.quavitia.graphite.render.entity.ModelBoxUvStore;

import net.minecraft.unmapped.C_67186370;
import net.minecraft.unmapped.C_94760802;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(C_67186370.class)
public class MixinModelBox implements ModelBoxUvAccess {

    /**
     * Stays null until the matching constructor or the setter assigns it, so readers must handle
     * null.
     */
    @Unique private int[] graphite$uvData;

    @Override
    public int[] graphite$uvData() {
        return graphite$uvData;
    }

    @Override
    public void graphite$setUvData(int[] data) {
        // Keeps the given reference, including null, with no copy.
        this.graphite$uvData = data;
    }

    @Inject(method = "<init>(Lnet/minecraft/unmapped/C_94760802;IIFFFIIIFZ)V", at = @At("RETURN"))
    private void graphite$captureUvParams(C_94760802 part, int texOffU, int texOffV, float x, float y, float z,
                                          int dX, int dY, int dZ, float inflate, boolean mirror, CallbackInfo ci) {
        // The two part floats and inflate are passed as raw bit patterns so all nine inputs fit
        // one int array, and Float.intBitsToFloat recovers each exactly.
        graphite$uvData = ModelBoxUvStore.compute(new int[]{
            texOffU, texOffV, dX, dY, dZ,
            Float.floatToRawIntBits(part.f_22869807),
            Float.floatToRawIntBits(part.f_25648991),
            Float.floatToRawIntBits(inflate),
            mirror ? 1 : 0
        });
    }
}
