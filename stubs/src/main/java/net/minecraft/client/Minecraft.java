// Stand-in for the game's client class (Minecraft 1.8.9): creates the window, then runs the game
// loop m_97212553 for a set number of passes. Holds the fields and methods the mixins target.
package net.minecraft.client;

import net.minecraft.unmapped.C_03140863;
import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_24384787;
import net.minecraft.unmapped.C_34399650;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_82920792;
import net.minecraft.unmapped.C_67186370;
import net.minecraft.unmapped.C_85740840;
import net.minecraft.unmapped.C_90362304;
import net.minecraft.unmapped.C_93396801;
import net.minecraft.unmapped.C_96603444;
import net.minecraft.unmapped.C_88095733;
import net.minecraft.unmapped.C_94760802;
import net.minecraft.unmapped.C_95462098;
import net.minecraft.unmapped.C_97866173;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

public class Minecraft {
    private static Minecraft instance;

    private final int frames;
    private boolean f_96101654;
    public int f_31800787 = 854;
    public int f_74192110 = 480;
    public C_85740840 f_70816363;
    public C_42232651 f_28396371;
    private C_06196994 framebuffer;
    private C_82920792 textureManager;
    private C_42232651 renderViewEntity;
    private C_03140863 entityRenderer;
    private C_97866173 ingameGUI;
    private boolean drawExample;
    private int exampleTexture;
    private C_06196994 exampleTarget;
    public C_24384787 renderGlobal;
    public C_34399650 world;

    public Minecraft(int frames) {
        this.frames = frames;
        instance = this;
    }

    public static Minecraft m_20213497() {
        return instance;
    }

    public void run() {
        this.startGame();
        this.loadExampleWorld();
        this.drawExample = true;
        this.loadExampleTarget();
        for (int i = 0; i < this.frames && !Display.isCloseRequested(); i++) {
            if (i == this.frames - this.frames / 4) {
                // The example's last quarter of frames shows the main menu.
                this.m_52715402(new C_95462098());
            }
            this.m_97212553();
        }
        Display.destroy();
    }

    private void startGame() {
        Display.create(new PixelFormat());
        this.textureManager = new C_82920792();
        this.framebuffer = new C_06196994(this.f_31800787, this.f_74192110, true);
        this.entityRenderer = new C_03140863();
        this.ingameGUI = new C_97866173();
        this.renderGlobal = new C_24384787(this);
    }

    /**
     * Joins a world (null leaves it): the player stands in it, eyes 7 above the horizon, and the
     * world renderer draws it.
     */
    public void loadWorld(C_34399650 world) {
        this.world = world;
        this.renderGlobal.setWorld(world);
        this.f_28396371 = world == null ? null : new C_42232651() {
        };
        if (world != null) {
            this.f_28396371.f_94306729 = world;
            this.f_28396371.f_31030949 = 70.0;
        }
        this.renderViewEntity = this.f_28396371;
    }

    /**
     * The example's world: its sky, and one entity, a model part of two boxes with a texture.
     */
    private void loadExampleWorld() {
        this.loadWorld(new C_34399650());
        int[] pixels = new int[64 * 32];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 64 / 4 + i / 64 / 4) % 2 == 0 ? 0xFFD04020 : 0xFFF0C040;
        }
        int texture = C_88095733.m_92095050();
        C_88095733.m_61203225(texture, 0, 64, 32);
        C_88095733.uploadTexture(texture, pixels, 64, 32, false, false);
        C_94760802 model = new C_94760802();
        model.f_84162593 = 40.0F;
        model.f_79014262 = 0.5F;
        model.f_14203554.add(new C_67186370(model, 0, 0, -24.0F, -8.0F, -8.0F, 16, 16, 16, 0.0F, false));
        model.f_14203554.add(new C_67186370(model, 0, 0, 8.0F, -8.0F, -8.0F, 16, 16, 16, 0.0F, false));
        this.renderGlobal.entityModels.put(model, texture);
    }

    /**
     * One pass of the game loop: clear, render the frame into the main framebuffer, show it.
     */
    private void m_97212553() {
        C_37925375.m_55305366();
        C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        this.framebuffer.m_33031986(true);
        if (this.world != null) {
            this.entityRenderer.m_63866511(1.0F, System.nanoTime());
            this.ingameGUI.m_94668477(1.0F);
        }
        this.renderFrame();
        this.framebuffer.m_15841644();
        C_37925375.m_23590488();
        C_37925375.m_55305366();
        this.framebuffer.m_00265154(this.f_31800787, this.f_74192110);
        C_37925375.m_23590488();
        Display.update();
        this.m_14973631();
        Thread.yield();
    }

    /**
     * The game renders its frame here, between binding and unbinding the main framebuffer.
     */
    private void renderFrame() {
        if (this.exampleTarget != null) {
            this.drawExampleTarget();
        }
        if (this.drawExample) {
            this.drawExamplePrimitives();
        }
        if (this.f_70816363 != null) {
            this.f_70816363.m_93956703(0, 0, 0.0F);
        }
    }

    /**
     * The example's primitives, drawn through the Tessellator the way the game's GUI draws: in window
     * pixels with the depth test off, over the world. An opaque quad, then a half-transparent fan
     * blended over it. The clear colour set here is the next pass's. Only the example run draws them.
     */
    private void drawExamplePrimitives() {
        C_37925375.m_50954362(0.2F, 0.4F, 0.6F, 1.0F);
        this.setupOverlayRendering();
        C_37925375.m_21251773();
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_58409821);
        buffer.m_07150154(20.0, 20.0, 0.0).m_78017585(230, 60, 40, 255).m_27858740();
        buffer.m_07150154(20.0, 140.0, 0.0).m_78017585(230, 60, 40, 255).m_27858740();
        buffer.m_07150154(220.0, 140.0, 0.0).m_78017585(230, 60, 40, 255).m_27858740();
        buffer.m_07150154(220.0, 20.0, 0.0).m_78017585(230, 60, 40, 255).m_27858740();
        tessellator.m_70070273();
        C_37925375.m_94088189();
        C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        buffer.m_90389466(GL11.GL_TRIANGLE_FAN, C_90362304.f_58409821);
        buffer.m_07150154(220.0, 140.0, 0.0).m_78017585(250, 220, 60, 160).m_27858740();
        for (int i = 0; i <= 6; i++) {
            double angle = Math.PI * i / 3.0;
            buffer.m_07150154(220.0 + 70.0 * Math.cos(angle), 140.0 - 70.0 * Math.sin(angle), 0.0).m_78017585(250, 220, 60, 160).m_27858740();
        }
        tessellator.m_70070273();
        C_37925375.m_72824863();
    }

    /**
     * The game's GUI projection: window pixels, origin top left.
     */
    private void setupOverlayRendering() {
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        C_37925375.m_80062613(0.0, this.f_31800787, this.f_74192110, 0.0, 1000.0, 3000.0);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_89802155();
        C_37925375.m_36201038(0.0F, 0.0F, -2000.0F);
    }

    /**
     * The example's texture and framebuffer: a small checkerboard uploaded through TextureUtil, and a
     * framebuffer of the window's size whose clear colour is transparent.
     */
    private void loadExampleTarget() {
        int[] pixels = new int[16];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (i % 4 + i / 4) % 2 == 0 ? 0xFF2040C0 : 0xFFF0F0F0;
        }
        this.exampleTexture = C_88095733.m_92095050();
        C_88095733.m_61203225(this.exampleTexture, 0, 4, 4);
        C_88095733.uploadTexture(this.exampleTexture, pixels, 4, 4, false, false);
        this.exampleTarget = new C_06196994(this.f_31800787, this.f_74192110, true);
        this.exampleTarget.f_74402786 = new float[]{0.0F, 0.0F, 0.0F, 0.0F};
    }

    /**
     * Part of the example's frame goes through its framebuffer: cleared, the checkerboard drawn into
     * it on a quad in the top right corner, then the framebuffer drawn over the screen, blended so
     * only the quad shows.
     */
    private void drawExampleTarget() {
        this.exampleTarget.m_28431709();
        this.exampleTarget.m_33031986(false);
        this.setupOverlayRendering();
        C_37925375.m_21251773();
        C_37925375.m_20466433(this.exampleTexture);
        C_96603444 tessellator = C_96603444.m_23865043();
        C_93396801 buffer = tessellator.m_74061400();
        double x = this.f_31800787 - 150.0;
        buffer.m_90389466(GL11.GL_QUADS, C_90362304.f_70949019);
        buffer.m_07150154(x, 150.0, 0.0).m_37170459(0.0, 1.0).m_78017585(255, 255, 255, 255).m_27858740();
        buffer.m_07150154(x + 128.0, 150.0, 0.0).m_37170459(1.0, 1.0).m_78017585(255, 255, 255, 255).m_27858740();
        buffer.m_07150154(x + 128.0, 22.0, 0.0).m_37170459(1.0, 0.0).m_78017585(255, 255, 255, 255).m_27858740();
        buffer.m_07150154(x, 22.0, 0.0).m_37170459(0.0, 0.0).m_78017585(255, 255, 255, 255).m_27858740();
        tessellator.m_70070273();
        this.exampleTarget.m_15841644();
        this.framebuffer.m_33031986(false);
        C_37925375.m_94088189();
        C_37925375.m_12614319(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
        this.exampleTarget.m_40623387(this.f_31800787, this.f_74192110, false);
        C_37925375.m_72824863();
    }

    private void m_14973631() {
        if (!this.f_96101654 && Display.wasResized()) {
            int width = this.f_31800787;
            int height = this.f_74192110;
            this.f_31800787 = Math.max(1, Display.getWidth());
            this.f_74192110 = Math.max(1, Display.getHeight());
            if (this.f_31800787 != width || this.f_74192110 != height) {
                this.m_60801884(this.f_31800787, this.f_74192110);
            }
        }
    }

    public void m_81815981() {
        this.f_96101654 = !this.f_96101654;
    }

    private void m_60801884(int width, int height) {
        this.f_31800787 = Math.max(1, width);
        this.f_74192110 = Math.max(1, height);
        this.framebuffer.m_30370457(this.f_31800787, this.f_74192110);
    }

    public void m_52715402(C_85740840 screen) {
        this.f_70816363 = screen;
        if (screen != null) {
            screen.setWorldAndResolution(this, this.f_31800787, this.f_74192110);
        }
    }

    public static int m_48314345() {
        return GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE);
    }

    public C_06196994 m_17688331() {
        return this.framebuffer;
    }

    public C_82920792 m_65924382() {
        return this.textureManager;
    }

    public C_42232651 m_67314413() {
        return this.renderViewEntity;
    }
}
