/*
 * Takes over sky drawing for the renderer that this mixin targets, and strips display-list and
 * client-state calls from several of its methods. The glNewList/glEndList pairs in three methods
 * become no-ops, so the GL calls those methods issue between the two points are no longer recorded
 * into a list. The glEnableClientState/glDisableClientState calls in the sky and chunk methods are
 * dropped too. graphite$renderSky runs at the head of the sky method and cancels it on the paths
 * it draws itself, using SkyVboCache, the shadowed sky buffers and the tessellator helpers below.
 * Two further methods are overwritten with empty bodies.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.render.world.SkyVboCache;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_14999373;
import net.minecraft.unmapped.C_22168528;
import net.minecraft.unmapped.C_24384787;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_45510667;
import net.minecraft.unmapped.C_54305154;
import net.minecraft.unmapped.C_82920792;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_94584382;
import net.minecraft.unmapped.C_96603444;

import org.lwjgl.opengl.GL11;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces sky rendering with buffer-based drawing and drops the display list
 * and client state calls of {@link C_24384787}.
 *
 * @see C_24384787
 */
@Mixin(C_24384787.class)
public class MixinWorldRenderer {
    @Shadow @Final private Minecraft f_73590604;
    /**
     * World-side object read for nearly every sky value; when it is null, graphite$renderSky
     * returns without cancelling, so the target method's own body runs instead.
     */
    @Shadow private C_34399650 f_61719522;
    /**
     * Receives each texture identifier below right before the draw that uses it, so that draw is
     * textured with it.
     */
    @Shadow @Final private C_82920792 f_38343582;
    /**
     * Gate for every draw made through graphite$drawSkyBuffer; while it is false, none of the
     * three sky buffers is drawn by this code.
     */
    @Shadow private boolean f_41354641;
    /**
     * Buffer drawn first, right after the sky colour has been computed and applied.
     */
    @Shadow private C_54305154 f_94506667;
    /**
     * Buffer drawn twice per frame at different vertical offsets, once only below the horizon and
     * once always.
     */
    @Shadow private C_54305154 f_15293612;
    /**
     * Buffer drawn for stars, only when the star brightness is above zero.
     */
    @Shadow private C_54305154 f_84685475;

    /**
     * Texture identifiers shared by every instance, built once when the class loads.
     */
    @Unique private static final C_22168528 graphite$SUN = new C_22168528("textures/environment/sun.png");
    @Unique private static final C_22168528 graphite$MOON = new C_22168528("textures/environment/moon_phases.png");
    @Unique private static final C_22168528 graphite$END_SKY = new C_22168528("textures/environment/end_sky.png");

    /**
     * @reason Display lists are not used; the call is dropped.
     * @see GL11#glNewList
     */
    @Redirect(
        method = "m_27624761",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glNewList(II)V"
        )
    )
    void impl$renderStars$1(int i, int mode) {}

    /**
     * @reason Display lists are not used; the call is dropped.
     * @see GL11#glEndList
     */
    @Redirect(
        method = "m_27624761",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glEndList()V"
        )
    )
    void impl$renderStars$2() {}

    /**
     * @reason Display lists are not used; the call is dropped.
     * @see GL11#glNewList
     */
    @Redirect(
        method = "m_30129795",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glNewList(II)V"
        )
    )
    void impl$renderDarkSky$1(int i, int mode) {}

    /**
     * @reason Display lists are not used; the call is dropped.
     * @see GL11#glEndList
     */
    @Redirect(
        method = "m_30129795",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glEndList()V"
        )
    )
    void impl$renderDarkSky$2() {}

    /**
     * @reason Display lists are not used; the call is dropped.
     * @see GL11#glNewList
     */
    @Redirect(
        method = "m_95833099",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glNewList(II)V"
        )
    )
    void impl$renderLightSky$1(int i, int mode) {}

    /**
     * @reason Display lists are not used; the call is dropped.
     * @see GL11#glEndList
     */
    @Redirect(
        method = "m_95833099",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glEndList()V"
        )
    )
    void impl$renderLightSky$2() {}

    /**
     * @reason Client state is not used; the call is dropped.
     * @see GL11#glEnableClientState
     */
    @Redirect(
        method = "m_19779050",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glEnableClientState(I)V"
        )
    )
    void impl$renderSky$1(int cap) {}

    /**
     * @reason Client state is not used; the call is dropped.
     * @see GL11#glDisableClientState
     */
    @Redirect(
        method = "m_19779050",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glDisableClientState(I)V"
        )
    )
    void impl$renderSky$2(int cap) {}

    /**
     * @reason Client state is not used; the call is dropped.
     * @see GL11#glEnableClientState
     */
    @Redirect(
        method = "m_30662325",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glEnableClientState(I)V"
        )
    )
    void impl$renderLastChunks$1(int cap) {}

    /**
     * @reason Client state is not used; the call is dropped.
     * @see GL11#glDisableClientState
     */
    @Redirect(
        method = "m_30662325",
        at = @At(
            value = "INVOKE",
            target = "Lorg/lwjgl/opengl/GL11;glDisableClientState(I)V"
        )
    )
    void impl$renderLastChunks$2(int cap) {}

    /**
     * @reason Custom sun, moon, star and sunset rendering.
     */
    @Inject(
        method = "m_19779050",
        at = @At("HEAD"),
        cancellable = true
    )
    private void graphite$renderSky(float tickDelta, int anaglyphFilter, CallbackInfo ci) {
        // Returning without ci.cancel() lets the original method run, and the client-state
        // redirects in it then take effect.
        if (this.f_61719522 == null) {
            return;
        }
        // When this value is 1, only the end-sky texture is drawn through SkyVboCache, and the
        // method is then cancelled, skipping all the code below.
        if (this.f_61719522.f_00524883.m_94051470() == 1) {
            C_37925375.m_31619385();
            C_37925375.m_34926523();
            C_37925375.m_94088189();
            C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
            C_37925375.m_94091499(false);
            C_37925375.m_64365553(0.15686275F, 0.15686275F, 0.15686275F, 1.0F);
            this.f_38343582.m_69671809(graphite$END_SKY);
            SkyVboCache.drawEndSky();
            // Undoes the calls made before the draw in reverse order, so state leaves this branch
            // as it entered.
            C_37925375.m_94091499(true);
            C_37925375.m_33736929();
            C_37925375.m_65692258();
            ci.cancel();
            return;
        }
        // A false result also returns without cancelling, so the original sky code handles that
        // case.
        if (!this.f_61719522.f_00524883.m_30674582()) {
            return;
        }
        // Sky colour comes back as doubles and is narrowed to floats for the colour calls.
        C_94584382 skyVec = this.f_61719522.m_22745506(this.f_73590604.m_67314413(), tickDelta);
        float sr = (float) skyVec.f_96140729;
        float sg = (float) skyVec.f_95060918;
        float sb = (float) skyVec.f_88390642;
        // Any filter value other than 2 remixes the colour; for example, (0.5, 0.6, 0.9) becomes R
        // = (15 + 35.4 + 9.9) / 100 = 0.603, G = 0.57, B = 0.78.
        if (anaglyphFilter != 2) {
            float anaglyphR = (sr * 30.0F + sg * 59.0F + sb * 11.0F) / 100.0F;
            float anaglyphG = (sr * 30.0F + sg * 70.0F) / 100.0F;
            float anaglyphB = (sr * 30.0F + sb * 70.0F) / 100.0F;
            sr = anaglyphR;
            sg = anaglyphG;
            sb = anaglyphB;
        }
        C_37925375.m_52015173();
        C_37925375.m_38257475(sr, sg, sb);
        C_37925375.m_94091499(false);
        C_37925375.m_95177463();
        C_37925375.m_38257475(sr, sg, sb);
        graphite$drawSkyBuffer(this.f_94506667);
        C_37925375.m_31619385();
        C_37925375.m_34926523();
        C_37925375.m_94088189();
        // Separate colour and alpha factors: colour blends by source alpha, while alpha uses
        // GL_ONE/GL_ZERO.
        C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ZERO);
        C_14999373.m_94129982();
        // A null array means no sunset this frame; otherwise indices 0 to 3 are read, and index 3
        // serves as the fan's alpha.
        float[] sunsetColours = this.f_61719522.f_00524883.m_12534257(
            this.f_61719522.m_15038091(tickDelta), tickDelta
        );
        if (sunsetColours != null) {
            C_37925375.m_52015173();
            C_37925375.m_10475227(GL11.GL_SMOOTH);
            C_37925375.m_55305366();
            // The middle rotation flips by 180 degrees whenever the m_61414107 value of m_05796930
            // is negative, so the fan is turned around on that side.
            C_37925375.m_51248307(90.0F, 1.0F, 0.0F, 0.0F);
            C_37925375.m_51248307(
                C_45510667.m_61414107(this.f_61719522.m_05796930(tickDelta)) < 0.0F ? 180.0F : 0.0F,
                0.0F, 0.0F, 1.0F
            );
            C_37925375.m_51248307(90.0F, 0.0F, 0.0F, 1.0F);
            float sunsetR = sunsetColours[0];
            float sunsetG = sunsetColours[1];
            float sunsetB = sunsetColours[2];
            // Same channel mix as the sky colour, applied under the same filter test.
            if (anaglyphFilter != 2) {
                float sunsetAnaglyphR = (sunsetR * 30.0F + sunsetG * 59.0F + sunsetB * 11.0F) / 100.0F;
                float sunsetAnaglyphG = (sunsetR * 30.0F + sunsetG * 70.0F) / 100.0F;
                float sunsetAnaglyphB = (sunsetR * 30.0F + sunsetB * 70.0F) / 100.0F;
                sunsetR = sunsetAnaglyphR;
                sunsetG = sunsetAnaglyphG;
                sunsetB = sunsetAnaglyphB;
            }
            graphite$drawSunset(sunsetR, sunsetG, sunsetB, sunsetColours[3]);
            // Pops the matrix pushed before the rotations and returns shading to GL_FLAT, pairing
            // the GL_SMOOTH call above.
            C_37925375.m_23590488();
            C_37925375.m_10475227(GL11.GL_FLAT);
        }
        C_37925375.m_33736929();
        // Destination factor GL_ONE means the sun, moon and stars add onto what is already drawn
        // instead of replacing it.
        C_37925375.m_55656894(GL11.GL_SRC_ALPHA, GL11.GL_ONE, GL11.GL_ONE, GL11.GL_ZERO);
        C_37925375.m_55305366();
        // rainFade is one minus the value from m_77661568; for example, 0.25 gives alpha 0.75, and
        // the star brightness below is scaled by the same factor.
        float rainFade = 1.0F - this.f_61719522.m_77661568(tickDelta);
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, rainFade);
        C_37925375.m_51248307(-90.0F, 0.0F, 1.0F, 0.0F);
        // The value is treated as a fraction of a turn; for example, 0.25 rotates by 90 degrees
        // about the x axis.
        C_37925375.m_51248307(this.f_61719522.m_15038091(tickDelta) * 360.0F, 1.0F, 0.0F, 0.0F);
        this.f_38343582.m_69671809(graphite$SUN);
        SkyVboCache.drawSun();
        this.f_38343582.m_69671809(graphite$MOON);
        // The moon draw is given the m_29794890 value as its only argument.
        SkyVboCache.drawMoon(this.f_61719522.m_29794890());
        C_37925375.m_52015173();
        // A product of zero or less skips the star buffer entirely, including when rainFade is 0.
        float starBright = this.f_61719522.m_09705407(tickDelta) * rainFade;
        if (starBright > 0.0F) {
            C_37925375.m_64365553(starBright, starBright, starBright, starBright);
            graphite$drawSkyBuffer(this.f_84685475);
        }
        // Resets colour to opaque white so the star brightness does not tint later draws.
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        C_37925375.m_72824863();
        C_37925375.m_65692258();
        C_37925375.m_95177463();
        // Pops the matrix pushed before the sun rotations.
        C_37925375.m_23590488();
        C_37925375.m_52015173();
        C_37925375.m_38257475(0.0F, 0.0F, 0.0F);
        // Height of the camera entity's position at this partial tick minus the world's m_58351648
        // value; a negative result triggers the horizon pass.
        double horizonDist = this.f_73590604.f_28396371.m_53162711(tickDelta).f_95060918
            - this.f_61719522.m_58351648();
        if (horizonDist < 0.0) {
            C_37925375.m_55305366();
            C_37925375.m_36201038(0.0F, 12.0F, 0.0F);
            graphite$drawSkyBuffer(this.f_15293612);
            C_37925375.m_23590488();
            // Box top is set from the height; for example, horizonDist = -10 gives oy = -(-10 +
            // 65) = -55.
            graphite$drawHorizonBox(-(float) (horizonDist + 65.0));
        }
        // When m_92219027 is true, the lower sky colour is dimmed and shifted toward blue; for
        // example, sr = 0.5 becomes 0.14.
        if (this.f_61719522.f_00524883.m_92219027()) {
            C_37925375.m_38257475(sr * 0.2F + 0.04F, sg * 0.2F + 0.04F, sb * 0.6F + 0.1F);
        } else {
            C_37925375.m_38257475(sr, sg, sb);
        }
        C_37925375.m_55305366();
        // For example, horizonDist = -10 shifts this buffer up by 26.
        C_37925375.m_36201038(0.0F, -(float) (horizonDist - 16.0), 0.0F);
        graphite$drawSkyBuffer(this.f_15293612);
        C_37925375.m_23590488();
        C_37925375.m_33736929();
        C_37925375.m_94091499(true);
        // Cancelling here means the original sky method never runs on this path.
        ci.cancel();
    }

    /**
     * Draws a shadowed buffer as GL_QUADS, or nothing when the gate flag is false or the buffer is
     * null.
     */
    @Unique
    private void graphite$drawSkyBuffer(C_54305154 buffer) {
        if (!this.f_41354641 || buffer == null) {
            return;
        }
        buffer.m_74445395(GL11.GL_QUADS);
    }

    /**
     * Builds and submits a triangle fan: a centre vertex at height 100 with the given alpha, and a
     * rim whose alpha is 0, so the colour fades outward.
     */
    @Unique
    private static void graphite$drawSunset(float r, float g, float b, float a) {
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_TRIANGLE_FAN, C_90362304.f_58409821);
        graphite$vertex(buffer, 0.0F, 100.0F, 0.0F, r, g, b, a);
        // Runs 17 times, from 0 to 16 inclusive, so the last rim vertex repeats the first angle (0
        // and 2π) and closes the fan.
        for (int segment = 0; segment <= 16; segment++) {
            float angle = segment * (float) Math.PI * 2.0F / 16.0F;
            float tx = C_45510667.m_61414107(angle);
            float tz = C_45510667.m_64246150(angle);
            // Rim radius is 120, and the third coordinate scales with alpha; with a = 0 the rim
            // lies flat in that coordinate.
            graphite$vertex(buffer, tx * 120.0F, tz * 120.0F, -tz * 40.0F * a, r, g, b, 0.0F);
        }
        tessellator.m_70070273();
    }

    /**
     * Submits five opaque black quads around a unit box: four sides spanning from y = -1 up to oy,
     * plus a bottom face at y = -1, with no top face.
     */
    @Unique
    private static void graphite$drawHorizonBox(float oy) {
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_58409821);
        // Each run of four vertices forms one quad, for the z = 1, z = -1, x = 1 and x = -1 sides
        // in turn.
        graphite$vertex(buffer, -1.0F, oy, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, oy, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, oy, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, oy, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, oy, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, oy, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, oy, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, oy, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        // Bottom face at y = -1 closes the box from below.
        graphite$vertex(buffer, -1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, -1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, -1.0F, 1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        graphite$vertex(buffer, 1.0F, -1.0F, -1.0F, 0.0F, 0.0F, 0.0F, 1.0F);
        tessellator.m_70070273();
    }

    /**
     * Writes one vertex with float colour converted to 0–255 integers by truncation; for example,
     * 0.5 gives 127 and 1.0 gives 255.
     */
    @Unique
    private static void graphite$vertex(
        C_93396801 buffer, float x, float y, float z,
        float r, float g, float b, float a
    ) {
        // Position, then colour, then the closing call, in the order the vertex format given to
        // m_90389466 by the callers expects.
        buffer.m_07150154(x, y, z)
            .m_78017585((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F))
            .m_27858740();
    }

    /** @reason Disabled; does nothing. */
    @Overwrite
    public void m_83634388() {}

    /** @reason Disabled; does nothing. */
    @Overwrite
    public void m_54202699() {}
}
