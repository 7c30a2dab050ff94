package gg.quavitia.graphite.mixins.render.target;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.frame.FrameManager;
import gg.quavitia.graphite.pipeline.PipelineState;
import gg.quavitia.graphite.pipeline.RenderState;
import gg.quavitia.graphite.pipeline.RenderSystem;
import gg.quavitia.graphite.render.Renderer;
import gg.quavitia.graphite.render.fb.OffscreenFramebuffer;
import gg.quavitia.graphite.render.textures.GraphiteImage;
import gg.quavitia.graphite.render.textures.ImageUtil;

import java.nio.ByteBuffer;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_16155876;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_88095733;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_96603444;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Every GL id field uses -1 to mean not allocated. Deletion resets an id to -1, and creation
 * assigns fresh ids.
 */
@Mixin(C_06196994.class)
public abstract class MixinFramebuffer {

    @Shadow
    public boolean f_96980549;
    @Shadow
    public float[] f_74402786;
    @Shadow
    public int f_18064323;
    @Shadow
    public int f_30707394;
    @Shadow
    public int f_78498832;
    @Shadow
    public int f_76989541;
    @Shadow
    public int f_20238287;
    @Shadow
    public int f_48245771;
    @Shadow
    public int f_51232769;
    @Shadow
    public int f_51909452;

    @Overwrite
    public void m_30370457(int width, int height) {
        C_37925375.m_62426402();
        // Existing objects are released before they are recreated at the new size.
        // Old objects are deleted only if a framebuffer id exists. The target is then rebuilt at
        // the new size and checked, and framebuffer 0 is left bound.
        if (this.f_51909452 >= 0) {
            this.m_31065883();
        }

        this.m_70812120(width, height);
        // Throws unless the status equals f_41422453.
        this.m_76980948();
        C_16155876.m_06725793(C_16155876.f_84571442, 0);
    }

    @Overwrite
    public void m_31065883() {
        // When m_16091954 is false, nothing is deleted. Otherwise each id is freed only if
        // allocated, then reset, so a repeated call does nothing.
        if (C_16155876.m_16091954()) {
            this.m_45321787();
            this.m_15841644();
            if (this.f_51232769 > -1) {
                C_16155876.m_68927372(this.f_51232769);
                FrameManager.INSTANCE.deferResourceRelease(this.target.getDepthAttachment());
                // Each id is reset to -1 after release, so a second call skips it.
                this.f_51232769 = -1;
            }

            if (this.f_20238287 > -1) {
                C_88095733.m_63913887(this.f_20238287);
                this.f_20238287 = -1;
            }

            // Zero is a valid id here, so -1 is the only "none" value. Binding 0 comes before
            // deleting the id.
            if (this.f_51909452 > -1) {
                C_16155876.m_06725793(C_16155876.f_84571442, 0);
                C_16155876.m_34336064(this.f_51909452);
                this.target = null;
                this.f_51909452 = -1;
            }

        }
    }

    @Overwrite
    public void m_70812120(int pWidth, int pHeight) {
        this.f_18064323 = pWidth;
        this.f_76989541 = pHeight;
        // Both size pairs get the same values, which keeps the scales in m_40623387 at 1.0.
        this.f_30707394 = pWidth;
        this.f_78498832 = pHeight;
        // When m_16091954 is false, no GL objects are created and only the clear path runs.
        if (!C_16155876.m_16091954()) {
            this.m_28431709();
        } else {
            this.f_51909452 = C_16155876.m_25440982();
            this.f_20238287 = C_88095733.m_92095050();
            if (this.f_96980549) {
                // f_51232769 is created only when f_96980549 is set. Otherwise it stays -1.
                this.f_51232769 = C_16155876.m_15601432();
            }

            // Must come after f_20238287 is assigned, because m_03839693 binds that id.
            // m_03839693 binds the texture itself and leaves 0 bound, so the texture is rebound
            // below before the upload.
            this.m_03839693(GL11.GL_NEAREST);
            C_37925375.m_20466433(this.f_20238287);
            // Null data allocates storage at the new size without uploading any pixels.
            GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, this.f_30707394, this.f_78498832, 0,
                    GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, (ByteBuffer) null);
            C_16155876.m_06725793(C_16155876.f_84571442, this.f_51909452);
            C_16155876.m_06264030(C_16155876.f_84571442, C_16155876.f_03042584, GL11.GL_TEXTURE_2D,
                    this.f_20238287, 0);
            if (this.f_96980549) {
                C_16155876.m_99919886(C_16155876.f_50936782, this.f_51232769);
                // The renderbuffer is given the same width and height as the color texture, since
                // attachments must match in size.
                C_16155876.m_24921241(C_16155876.f_50936782, GL14.GL_DEPTH_COMPONENT24, this.f_30707394, this.f_78498832);
                C_16155876.m_01372162(C_16155876.f_84571442, C_16155876.f_16625824,
                        C_16155876.f_50936782, this.f_51232769);
            }

            // The Vulkan target: the colour texture's image and, with depth, a depth image of its size.
            this.target = new OffscreenFramebuffer(GLTextureBridge.getTexture(this.f_20238287).getGraphiteImage(),
                    this.f_96980549 ? GraphiteImage.Companion.createDepthImage(VK10.VK_FORMAT_D32_SFLOAT, this.f_30707394,
                            this.f_78498832, VK10.VK_IMAGE_USAGE_DEPTH_STENCIL_ATTACHMENT_BIT, false, true) : null);
            // The new target is cleared once, and the texture is unbound afterwards.
            this.m_28431709();
            this.m_45321787();
        }
    }

    @Overwrite
    public void m_03839693(int pFilter) {
        if (C_16155876.m_16091954()) {
            // The same filter applies to minification and magnification. The binding is reset to 0
            // afterwards.
            // The filter is recorded before it is applied. Both axes clamp, and texture 0 is left
            // bound afterwards.
            this.f_48245771 = pFilter;
            C_37925375.m_20466433(this.f_20238287);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, pFilter);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, pFilter);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP);
            C_37925375.m_20466433(0);
        }
    }

    @Overwrite
    public void m_76980948() {
        // Any status other than f_41422453 throws. Unrecognised codes are reported with their raw
        // value.
        int i = C_16155876.m_05519344(C_16155876.f_84571442);
        if (i != C_16155876.f_41422453) {
            if (i == C_16155876.f_09605935) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
            } else if (i == C_16155876.f_62634645) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
            } else if (i == C_16155876.f_64457826) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_DRAW_BUFFER");
            } else if (i == C_16155876.f_63883116) {
                throw new RuntimeException("GL_FRAMEBUFFER_INCOMPLETE_READ_BUFFER");
            } else {
                // The raw status is included, because it matches none of the known values.
                throw new RuntimeException("glCheckFramebufferStatus returned unknown status:" + i);
            }
        }
    }

    @Unique
    public void beginRead() {
        if (C_16155876.m_16091954()) {
            // The color texture is bound before the Renderer reads the main target.
            C_37925375.m_20466433(this.f_20238287);

            Renderer.INSTANCE.readMainTarget();
        }
    }


    @Overwrite
    public void m_45321787() {
        if (C_16155876.m_16091954()) {
            C_37925375.m_20466433(0);
        }
    }

    @Overwrite
    public void m_33031986(boolean setViewport) {
        // The viewport is set only when setViewport is true. The renderer's main target is bound instead of
        // f_51909452.
        // This only marks the target bound and sets the viewport. The actual binding is done by
        // Renderer.bindMainTarget, not by binding f_51909452 here.
        bound = true;
        if (setViewport) {
            C_37925375.m_22122865(0, 0, this.f_18064323, this.f_76989541);
        }

        // Any framebuffer but the game's main one renders into its own Vulkan target instead.
        if (this.target != null && (Object) this != Minecraft.m_20213497().m_17688331()) {
            Renderer.INSTANCE.beginRendering(this.target);
            Renderer.INSTANCE.resetScissor();
            return;
        }
        Renderer.INSTANCE.bindMainTarget();
    }

    @Overwrite
    public void m_15841644() {
        // Framebuffer 0 is restored first, and then the Renderer's main pass is ended.
        C_16155876.m_06725793(C_16155876.f_84571442, 0);

        Renderer.INSTANCE.endMainPass();

        bound = false;
    }

    @Overwrite
    public void m_00265154(int width, int height) {
        // Without an active startup blit this method does nothing.
        if (Renderer.isStartupBlitActive()) {
            Renderer renderer = Renderer.INSTANCE;
            // A frame is opened only if none is recording, and the finally block closes only that
            // frame, so an exception from the blit never leaves it open.
            boolean beganFrame = !Renderer.isRecording();
            if (beganFrame) {
                renderer.beginFrame();
            }
            try {
                // Blits the Graphite image behind the color texture when one exists. It falls back
                // to the quad draw if there is no bridge or no image.
                GraphiteImage image = null;
                GLTextureBridge texture = GLTextureBridge.getTexture(this.f_20238287);
                if (texture != null) {
                    image = texture.getGraphiteImage();
                }
                if (image != null) {
                    ImageUtil.INSTANCE.blitFramebuffer(
                            image,
                            0,
                            0,
                            this.f_18064323,
                            this.f_76989541,
                            0,
                            0,
                            width,
                            height
                    );
                } else {
                    // Used when the id has no bridged texture or the texture has no image, with blend
                    // left as it is.
                    m_40623387(width, height, false);
                }
            } finally {
                if (beganFrame) {
                    renderer.endFrame();
                }
            }
        }
    }

    @Overwrite
    public void m_40623387(int w, int h, boolean disableBlend) {
        // All state changed below is captured first and put back after drawing, so callers keep
        // their depth, alpha, blend, lighting, matrix and viewport settings.
        final boolean wasDepthTestEnabled = RenderState.depthTest;
        final boolean wasDepthMaskEnabled = RenderState.depthMask;
        final boolean wasBlendEnabled = PipelineState.blendInfo.enabled;
        final boolean wasLightingEnabled = RenderState.lightingEnabled;
        final boolean wasAlphaTestEnabled = RenderSystem.isAlphaTestEnabled();
        final int oldAlphaFunc = RenderSystem.getAlphaFunc();
        final float oldAlphaRef = RenderSystem.getAlphaRef();
        final int oldMatrixMode = RenderSystem.matrixMode();
        final float[] oldViewport = Renderer.getViewport();

        // Alpha writes are masked so the destination alpha is left untouched.
        C_37925375.m_61633217(true, true, true, false);
        C_37925375.m_21251773();
        C_37925375.m_94091499(false);
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_55305366();
        C_37925375.m_89802155();
        // Y runs from the top down, and the near and far planes are 1000 and 3000. The -2000
        // translation below places the quad at depth 2000, inside that range.
        C_37925375.m_80062613(0.0D, w, h, 0.0D, 1000.0D, 3000.0D);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_55305366();
        C_37925375.m_89802155();
        C_37925375.m_36201038(0.0F, 0.0F, -2000.0F);
        C_37925375.m_22122865(0, 0, w, h);
        C_37925375.m_33736929();
        C_37925375.m_04437956();
        C_37925375.m_34926523();
        if (disableBlend) {
            C_37925375.m_72824863();
            C_37925375.m_60522809();
        }
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);

        // Binds f_20238287 for the draw. m_45321787 below binds 0 again.
        this.beginRead();
        final float quadWidth = w;
        final float quadHeight = h;
        // These are texture coordinate scales. m_70812120 sets both size pairs equal, so each is
        // 1.0 (1920 / 1920). A zero divisor gives Infinity or NaN.
        // This is the used share of the allocated texture. For example, 854 used of 1024 allocated
        // gives about 0.834, and equal sizes give 1.0.
        final float maxU = (float) this.f_18064323 / this.f_30707394;
        final float maxV = (float) this.f_76989541 / this.f_78498832;
        final C_96603444 tessellator = C_96603444.m_23865043();
        final C_93396801 bufferBuilder = tessellator.m_74061400();

        bufferBuilder.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019);
        // v is maxV on the y = quadHeight edge and 0 on the y = 0 edge.
        // Screen y grows downward here, and the target's rows are written from the top, so v=0 is
        // its top row: the top edge samples v=0 and the image stays upright.
        bufferBuilder
                .m_07150154(0.0D, quadHeight, 0.0D)
                .m_37170459(0.0D, maxV)
                .m_78017585(255, 255, 255, 255)
                .m_27858740();
        bufferBuilder
                .m_07150154(quadWidth, quadHeight, 0.0D)
                .m_37170459(maxU, maxV)
                .m_78017585(255, 255, 255, 255)
                .m_27858740();
        bufferBuilder
                .m_07150154(quadWidth, 0.0D, 0.0D)
                .m_37170459(maxU, 0.0D)
                .m_78017585(255, 255, 255, 255)
                .m_27858740();
        bufferBuilder
                .m_07150154(0.0D, 0.0D, 0.0D)
                .m_37170459(0.0D, 0.0D)
                .m_78017585(255, 255, 255, 255)
                .m_27858740();
        tessellator.m_70070273();

        this.m_45321787();

        if (wasDepthTestEnabled) {
            C_37925375.m_62426402();
        } else {
            C_37925375.m_21251773();
        }
        C_37925375.m_94091499(wasDepthMaskEnabled);
        C_37925375.m_65380947(oldAlphaFunc, oldAlphaRef);
        if (wasAlphaTestEnabled) {
            C_37925375.m_65692258();
        } else {
            C_37925375.m_34926523();
        }
        if (wasBlendEnabled) {
            C_37925375.m_94088189();
        } else {
            C_37925375.m_72824863();
        }
        if (wasLightingEnabled) {
            C_37925375.m_58735801();
        } else {
            C_37925375.m_04437956();
        }
        C_37925375.m_61633217(true, true, true, true);

        // The pops mirror the pushes above, one per matrix stack.
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        // Each mode gets this call once, matching the m_55305366 call made for it during setup,
        // modelview first, then projection.
        C_37925375.m_23590488();
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_23590488();

        // The saved viewport holds a negated height and a y that includes the height. For example,
        // {0, 1080, 1920, -1080} restores to x 0, y 0, width 1920, height 1080. A stored height of
        // zero or more clamps to 0.
        final int restoredHeight = Math.max(0, Math.round(-oldViewport[3]));
        final int restoredY = Math.round(oldViewport[1]) - restoredHeight;
        Renderer.setViewport(
                Math.round(oldViewport[0]),
                restoredY,
                Math.round(oldViewport[2]),
                restoredHeight
        );
        // Restored last, because the pops above leave the projection mode selected.
        C_37925375.m_76931806(oldMatrixMode);
    }

    @Overwrite
    public void m_28431709() {
        // The bind and the closing m_15841644 always run as a pair. When no renderer recording is
        // active, nothing is cleared and needClear is left unchanged.
        this.m_33031986(true);
        // With no frame recording, nothing is cleared and the target is only bound and then
        // unbound.
        if (!Renderer.isRecording()) {
            this.m_15841644();
            return;
        }

        // f_74402786 needs at least four elements.
        C_37925375.m_50954362(this.f_74402786[0], this.f_74402786[1], this.f_74402786[2], this.f_74402786[3]);
        int clearMask = GL11.GL_COLOR_BUFFER_BIT;
        // Depth is cleared to 1.0 only when f_96980549 is set, since only then does a depth
        // renderbuffer exist.
        if (this.f_96980549) {
            C_37925375.m_36537441(1.0D);
            clearMask |= GL11.GL_DEPTH_BUFFER_BIT;
        }

        C_37925375.m_10221654(clearMask);
        this.needClear = false;
        this.m_15841644();
    }

    @Unique
    boolean needClear = false;

    @Unique
    boolean bound = false;

    @Unique
    OffscreenFramebuffer target;
}
