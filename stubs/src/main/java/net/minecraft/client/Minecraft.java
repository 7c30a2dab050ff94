// Stand-in for the game's client class (Minecraft 1.8.9): creates the window, then runs the game
// loop m_97212553 for a set number of passes. Holds the fields and methods the mixins target.
package net.minecraft.client;

import net.minecraft.unmapped.C_06196994;
import net.minecraft.unmapped.C_37925375;
import net.minecraft.unmapped.C_42232651;
import net.minecraft.unmapped.C_82920792;
import net.minecraft.unmapped.C_85740840;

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

    public Minecraft(int frames) {
        this.frames = frames;
        instance = this;
    }

    public static Minecraft m_20213497() {
        return instance;
    }

    public void run() {
        this.startGame();
        for (int i = 0; i < this.frames && !Display.isCloseRequested(); i++) {
            this.m_97212553();
        }
        Display.destroy();
    }

    private void startGame() {
        Display.create(new PixelFormat());
        this.textureManager = new C_82920792();
        this.framebuffer = new C_06196994(this.f_31800787, this.f_74192110, true);
    }

    /**
     * One pass of the game loop: clear, render the frame into the main framebuffer, show it.
     */
    private void m_97212553() {
        C_37925375.m_55305366();
        C_37925375.m_10221654(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
        this.framebuffer.m_33031986(true);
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
