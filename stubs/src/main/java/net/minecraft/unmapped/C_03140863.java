// Stand-in for the game's EntityRenderer (Minecraft 1.8.9): m_63866511 renders the world for a frame,
// when one is loaded: the camera, the fog, the sky, then the entities, with cull and the lightmap on.
// The camera looks straight up through a box projection that keeps what lies 1 to 200 above the eyes.
// The lightmap is a 16 x 16 texture on unit 1, refilled from the world's light every frame: texel
// (block light, sky light) holds the brighter of the two levels, the sky's dimmed by the sun.
package net.minecraft.unmapped;

import java.nio.FloatBuffer;

import net.minecraft.client.Minecraft;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public class C_03140863 {
    private final int lightmapTexture = C_88095733.m_92095050();
    private final int[] lightmapColors = new int[256];
    private final FloatBuffer fogColor = BufferUtils.createFloatBuffer(4);

    public C_03140863() {
        C_88095733.m_61203225(this.lightmapTexture, 0, 16, 16);
    }

    public void m_63866511(float partialTicks, long finishTimeNano) {
        Minecraft mc = Minecraft.m_20213497();
        if (mc.world == null) {
            return;
        }
        this.updateLightmap(mc.world, partialTicks);
        C_37925375.m_76931806(GL11.GL_PROJECTION);
        C_37925375.m_89802155();
        C_37925375.m_80062613(-160.0, 160.0, -90.0, 90.0, 1.0, 200.0);
        C_37925375.m_76931806(GL11.GL_MODELVIEW);
        C_37925375.m_89802155();
        C_37925375.m_51248307(-90.0F, 1.0F, 0.0F, 0.0F);
        this.setupFog(mc, partialTicks);
        mc.renderGlobal.m_19779050(partialTicks, 2);
        C_37925375.m_31619385();
        C_37925375.m_62426402();
        C_37925375.enableCull();
        this.enableLightmap();
        mc.renderGlobal.renderEntities(partialTicks);
        this.disableLightmap();
        C_37925375.disableCull();
    }

    /**
     * Linear fog in the sky's colour over the last quarter of the view's depth.
     */
    private void setupFog(Minecraft mc, float partialTicks) {
        C_94584382 sky = mc.world.m_22745506(mc.m_67314413(), partialTicks);
        this.fogColor.clear();
        this.fogColor.put((float) sky.f_96140729).put((float) sky.f_95060918).put((float) sky.f_88390642).put(1.0F).flip();
        GL11.glFogfv(GL11.GL_FOG_COLOR, this.fogColor);
        C_37925375.setFog(GL11.GL_LINEAR);
        C_37925375.setFogStart(150.0F);
        C_37925375.setFogEnd(200.0F);
    }

    private void updateLightmap(C_64041439 world, float partialTicks) {
        float sun = world.getSunBrightness(partialTicks);
        for (int i = 0; i < 256; i++) {
            int light = (int) (255.0F * Math.max(brightness(i / 16) * sun, brightness(i % 16)));
            this.lightmapColors[i] = 0xFF000000 | light << 16 | light << 8 | light;
        }
        C_88095733.uploadTexture(this.lightmapTexture, this.lightmapColors, 16, 16, true, true);
    }

    /**
     * How bright a light level (0 to 15) shows.
     */
    private static float brightness(int level) {
        float dark = 1.0F - level / 15.0F;
        return (1.0F - dark) / (dark * 3.0F + 1.0F);
    }

    /**
     * The game also sets unit 1's texture matrix to map coordinates c to (c + 8) / 256 here; the mod's
     * shaders map them so themselves.
     */
    public void enableLightmap() {
        C_37925375.setActiveTexture(C_16155876.lightmapTexUnit);
        C_37925375.m_20466433(this.lightmapTexture);
        C_37925375.m_33736929();
        C_37925375.setActiveTexture(C_16155876.defaultTexUnit);
    }

    public void disableLightmap() {
        C_37925375.setActiveTexture(C_16155876.lightmapTexUnit);
        C_37925375.m_52015173();
        C_37925375.setActiveTexture(C_16155876.defaultTexUnit);
    }
}
