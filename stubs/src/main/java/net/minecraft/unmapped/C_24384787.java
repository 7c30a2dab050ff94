// Stand-in for the game's RenderGlobal (Minecraft 1.8.9): the world renderer's sky. The sky, lower
// sky and stars are built as vertex buffers (display lists when buffers are off); no sky geometry is
// put in them here. The mod replaces the sky drawing.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public class C_24384787 {
    private final Minecraft f_73590604;
    private final C_82920792 f_38343582;
    private C_34399650 f_61719522;
    private boolean f_41354641 = true;
    private C_54305154 f_94506667;
    private C_54305154 f_15293612;
    private C_54305154 f_84685475;

    public C_24384787(Minecraft mc) {
        this.f_73590604 = mc;
        this.f_38343582 = mc.m_65924382();
        this.m_27624761();
        this.m_95833099();
        this.m_30129795();
    }

    private void m_27624761() {
        if (this.f_41354641) {
            this.f_84685475 = new C_54305154(C_90362304.f_63729920);
        } else {
            GL11.glNewList(C_02041937.m_20884853(1), GL11.GL_COMPILE);
            GL11.glEndList();
        }
    }

    private void m_95833099() {
        if (this.f_41354641) {
            this.f_94506667 = new C_54305154(C_90362304.f_63729920);
        } else {
            GL11.glNewList(C_02041937.m_20884853(1), GL11.GL_COMPILE);
            GL11.glEndList();
        }
    }

    private void m_30129795() {
        if (this.f_41354641) {
            this.f_15293612 = new C_54305154(C_90362304.f_63729920);
        } else {
            GL11.glNewList(C_02041937.m_20884853(1), GL11.GL_COMPILE);
            GL11.glEndList();
        }
    }

    public void m_19779050(float tickDelta, int anaglyphPass) {
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        this.f_94506667.m_74445395(GL11.GL_QUADS);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    private void m_30662325() {
        GL11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        GL11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    public void m_83634388() {
    }

    public void m_54202699() {
    }
}
