package gg.quavitia.graphite.mixins.render;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Unique;

/**
 * There is no GL context, and the mod builds no display lists: the list ids the game still reserves
 * (a model part's, through GLAllocation) are only counted out. Remap is off because GL11 is not a
 * game class.
 */
@Mixin(value = GL11.class, remap = false)
public abstract class MixinGL11_DisplayLists {
    @Unique private static int graphite$nextList = 1;

    @Overwrite
    public static int glGenLists(int range) {
        int first = graphite$nextList;
        graphite$nextList += range;
        return first;
    }
}
