/*
 * Every method overwrites one of the game's state calls with a single forward to the renderer's
 * mirror, so none of these calls reaches a driver. The mirrors are shared singletons and statics
 * that later drawing code reads, so the game's call order still matters. The matrix mode chosen
 * first decides which stack the later load, push, pop, translate, rotate and ortho calls act on.
 * An enable or colour set here applies to whatever is recorded after it.
 */
package gg.quavitia.graphite.mixins.render;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Renderer;

import net.minecraft.unmapped.C_37925375;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

/**
 * There is no GL behind the game's state calls: each lands in the renderer's mirror of that state.
 * Matrices, alpha test, fog and texture enables go to RenderSystem; depth, blend, colour mask,
 * colours, lighting and clear values to RenderState; binds to GLTextureBridge.
 */
@Mixin(C_37925375.class)
public class MixinGlStateManager {

    @Overwrite
    public static void m_10221654(int mask) {
        RenderState.clear(mask);
    }

    @Overwrite
    public static void m_76931806(int mode) {
        // Selects the stack that the following matrix calls change, as GL's matrix mode does.
        RenderSystem.INSTANCE.matrixMode(mode);
    }

    @Overwrite
    public static void m_89802155() {
        RenderSystem.INSTANCE.loadIdentity();
    }

    @Overwrite
    public static void m_55305366() {
        RenderSystem.INSTANCE.pushMatrix();
    }

    @Overwrite
    public static void m_23590488() {
        // Each pop must match an earlier push on the same stack; model-part recording relies on
        // this balance so parts drawn afterwards are not shifted.
        RenderSystem.INSTANCE.popMatrix();
    }

    @Overwrite
    public static void m_36201038(float x, float y, float z) {
        RenderSystem.INSTANCE.translate(x, y, z);
    }

    @Overwrite
    public static void m_51248307(float angle, float x, float y, float z) {
        // The angle is in degrees; model parts convert their radian angles with 180/π before
        // calling this.
        RenderSystem.INSTANCE.rotate(angle, x, y, z);
    }

    @Overwrite
    public static void m_80062613(double left, double right, double bottom, double top, double zNear, double zFar) {
        RenderSystem.INSTANCE.ortho(left, right, bottom, top, zNear, zFar);
    }

    @Overwrite
    public static void m_62426402() {
        RenderState.INSTANCE.enableDepthTest();
    }

    @Overwrite
    public static void m_21251773() {
        RenderState.INSTANCE.disableDepthTest();
    }

    @Overwrite
    public static void m_94091499(boolean flag) {
        // A false flag turns depth writes off without touching the depth test switch.
        RenderState.INSTANCE.depthMask(flag);
    }

    @Overwrite
    public static void m_61633217(boolean red, boolean green, boolean blue, boolean alpha) {
        RenderState.INSTANCE.colorMask(red, green, blue, alpha);
    }

    @Overwrite
    public static void m_94088189() {
        RenderState.INSTANCE.enableBlend();
    }

    @Overwrite
    public static void m_72824863() {
        RenderState.INSTANCE.disableBlend();
    }

    /**
     * GL's blendFunc sets the alpha factors to the colour ones.
     */
    @Overwrite
    public static void m_12614319(int srcFactor, int dstFactor) {
        RenderState.INSTANCE.blendFuncSeparate(srcFactor, dstFactor, srcFactor, dstFactor);
    }

    @Overwrite
    public static void m_55656894(int srcFactor, int dstFactor, int srcFactorAlpha, int dstFactorAlpha) {
        RenderState.INSTANCE.blendFuncSeparate(srcFactor, dstFactor, srcFactorAlpha, dstFactorAlpha);
    }

    @Overwrite
    public static void m_65692258() {
        RenderSystem.INSTANCE.enableAlphaTest();
    }

    @Overwrite
    public static void m_34926523() {
        RenderSystem.INSTANCE.disableAlphaTest();
    }

    @Overwrite
    public static void m_65380947(int func, float ref) {
        RenderSystem.INSTANCE.alphaFunc(func, ref);
    }

    @Overwrite
    public static void m_58735801() {
        // This static flag becomes bit 0 of the lighting flags recorded with each model cuboid.
        RenderState.setLightingEnabled(true);
    }

    @Overwrite
    public static void m_04437956() {
        RenderState.setLightingEnabled(false);
    }

    @Overwrite
    public static void m_95177463() {
        RenderSystem.INSTANCE.enableFog();
    }

    @Overwrite
    public static void m_31619385() {
        RenderSystem.INSTANCE.disableFog();
    }

    @Overwrite
    public static void m_33736929() {
        RenderSystem.INSTANCE.enableTexture();
    }

    @Overwrite
    public static void m_52015173() {
        RenderSystem.INSTANCE.disableTexture();
    }

    @Overwrite
    public static void m_64365553(float red, float green, float blue, float alpha) {
        // Entity recording scales these four values to 0..255 by truncation to build a cuboid's
        // tint, so 0.5 gives 127.
        RenderState.INSTANCE.setShaderColor(red, green, blue, alpha);
    }

    @Overwrite
    public static void m_38257475(float red, float green, float blue) {
        // The three-value form always sets alpha to 1.0, replacing any earlier translucent alpha.
        RenderState.INSTANCE.setShaderColor(red, green, blue, 1.0F);
    }

    @Overwrite
    public static void m_50954362(float red, float green, float blue, float alpha) {
        RenderState.INSTANCE.clearColor(red, green, blue, alpha);
    }

    @Overwrite
    public static void m_36537441(double depth) {
        // The depth is narrowed to float, so precision beyond a float's is lost.
        RenderState.INSTANCE.clearDepth((float) depth);
    }

    @Overwrite
    public static void m_22122865(int x, int y, int width, int height) {
        Renderer.setViewport(x, y, width, height);
    }

    @Overwrite
    public static void m_20466433(int texture) {
        // Model parts read the texture bound on unit 0 back through the bridge to find their
        // texture region while recording.
        GLTextureBridge.bindTexture(texture);
    }
}
