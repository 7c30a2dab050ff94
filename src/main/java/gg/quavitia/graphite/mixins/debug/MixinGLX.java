/*
 * Empty mixin onto C_16155876 that adds no fields or methods.
 */
package gg.quavitia.graphite.mixins.debug;

import net.minecraft.unmapped.C_16155876;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(C_16155876.class)
public class MixinGLX {

}
