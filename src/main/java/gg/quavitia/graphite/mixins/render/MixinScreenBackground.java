package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.MenuBlur;
import gg.quavitia.graphite.render.Panorama;

import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_85740840.class)
public class MixinScreenBackground {

    /**
     * The menus' background, the title screen's too (MixinTitleScreen): the panorama, then the blur
     * of what is behind the menu. The tint is ignored.
     */
    @Overwrite
    public void m_35226578(int tint) {
        Panorama.PANORAMA.render();
        MenuBlur.INSTANCE.renderIfNeeded();
    }
}
