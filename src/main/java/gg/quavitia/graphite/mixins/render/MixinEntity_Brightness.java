/*
 * Replaces m_81920515 so the result always comes from EntityBrightnessCache.get, keyed by
 * f_94306729 and three floored coordinates. The tickDelta argument is ignored.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.world.EntityBrightnessCache;

import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_64041439;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Looks up entity brightness through {@link EntityBrightnessCache} at the floored entity
 * position, with the Y coordinate offset by {@code m_75246573()}.
 */
@Mixin(C_42232651.class)
public abstract class MixinEntity_Brightness {

    @Shadow public double    f_78826675;
    @Shadow public double    f_31030949;
    @Shadow public double    f_97691941;
    @Shadow public C_64041439 f_94306729;
    @Shadow public abstract float m_75246573();

    @Overwrite
    public int m_81920515(float tickDelta) {
        // The Y offset is added before flooring. With Y at 10.3 and an offset of 1.62, the sum
        // 11.92 floors to 11, while flooring Y alone would give 10.
        return EntityBrightnessCache.get(
            f_94306729,
            C_45510667.m_80489169(f_78826675),
            C_45510667.m_80489169(f_31030949 + m_75246573()),
            C_45510667.m_80489169(f_97691941)
        );
    }

}
