// Stand-in for the game's EntityRenderer (Minecraft 1.8.9): m_63866511 renders the world for a frame,
// when one is loaded: the camera, the sky, then the entities. The camera looks straight up through a
// box projection that keeps what lies 1 to 200 above the eyes.
package net.minecraft.unmapped;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL11;

public class C_03140863 {
    public void m_63866511(float partialTicks, long finishTimeNano) {
        Minecraft mc = Minecraft.m_20213497();
        if (mc.world == null) {
            return;
        }
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        C_37925375.m_80062613(-160.0, 160.0, -90.0, 90.0, 1.0, 200.0);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_89802155();
        C_37925375.m_51248307(-90.0F, 1.0F, 0.0F, 0.0F);
        mc.renderGlobal.m_19779050(partialTicks, 2);
        C_37925375.m_31619385();
        C_37925375.m_62426402();
        mc.renderGlobal.renderEntities(partialTicks);
    }
}
