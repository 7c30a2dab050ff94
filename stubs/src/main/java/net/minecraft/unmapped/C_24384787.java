// Stand-in for the game's RenderGlobal (Minecraft 1.8.9): the world renderer's sky. The sky, lower
// sky and stars are built as vertex buffers (display lists when buffers are off): one plane 16
// above and one 16 below the eyes, and small star quads 100 away. The mod replaces the sky drawing.
// The world's entities are drawn as their models, each with its texture and in the light where its
// entity stands.
package net.minecraft.unmapped;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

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
    public final Map<C_94760802, Integer> entityModels = new LinkedHashMap<>();
    /**
     * The entity each model is drawn for; the viewer where none is given.
     */
    public final Map<C_94760802, C_42232651> modelEntities = new HashMap<>();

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
            this.f_84685475.bufferData(this.stars());
        } else {
            GL11.glNewList(C_02041937.m_20884853(1), GL11.GL_COMPILE);
            GL11.glEndList();
        }
    }

    private void m_95833099() {
        if (this.f_41354641) {
            this.f_94506667 = new C_54305154(C_90362304.f_63729920);
            this.f_94506667.bufferData(this.plane(16.0F));
        } else {
            GL11.glNewList(C_02041937.m_20884853(1), GL11.GL_COMPILE);
            GL11.glEndList();
        }
    }

    private void m_30129795() {
        if (this.f_41354641) {
            this.f_15293612 = new C_54305154(C_90362304.f_63729920);
            this.f_15293612.bufferData(this.plane(-16.0F));
        } else {
            GL11.glNewList(C_02041937.m_20884853(1), GL11.GL_COMPILE);
            GL11.glEndList();
        }
    }

    public void setWorld(C_34399650 world) {
        this.f_61719522 = world;
    }

    public void renderEntities(float partialTicks) {
        C_14999373.m_00064778();
        C_37925375.m_64365553(1.0F, 1.0F, 1.0F, 1.0F);
        for (Map.Entry<C_94760802, Integer> model : this.entityModels.entrySet()) {
            int light = this.modelEntities.getOrDefault(model.getKey(), this.f_73590604.m_67314413()).m_81920515(partialTicks);
            C_16155876.setLightmapTextureCoords(C_16155876.lightmapTexUnit, light % 65536, light / 65536);
            C_37925375.m_20466433(model.getValue());
            model.getKey().m_71968273(1.0F);
        }
        C_14999373.m_94129982();
    }

    private ByteBuffer plane(float y) {
        C_93396801 builder = C_96603444.m_23865043().m_74061400();
        builder.m_90389466(GL11.GL_QUADS, C_90362304.f_63729920);
        builder.m_07150154(-384.0, y, -384.0).m_27858740();
        builder.m_07150154(384.0, y, -384.0).m_27858740();
        builder.m_07150154(384.0, y, 384.0).m_27858740();
        builder.m_07150154(-384.0, y, 384.0).m_27858740();
        return builder.getByteBuffer();
    }

    /**
     * Square stars of a random size, each facing the eyes.
     */
    private ByteBuffer stars() {
        C_93396801 builder = C_96603444.m_23865043().m_74061400();
        builder.m_90389466(GL11.GL_QUADS, C_90362304.f_63729920);
        Random random = new Random(7L);
        for (int star = 0; star < 600; star++) {
            double[] d = {random.nextGaussian(), random.nextGaussian(), random.nextGaussian()};
            double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            double size = 0.4 + random.nextDouble() * 0.4;
            // Two sides of the square: across d in the horizontal, then across both.
            double[] a = {-d[2], 0.0, d[0]};
            double across = Math.sqrt(a[0] * a[0] + a[2] * a[2]);
            double[] b = {d[1] * a[2] / across, (d[2] * a[0] - d[0] * a[2]) / across, -d[1] * a[0] / across};
            for (int corner = 0; corner < 4; corner++) {
                double u = (corner == 1 || corner == 2 ? size : -size) / across;
                double v = corner >= 2 ? size : -size;
                builder.m_07150154(d[0] / length * 100.0 + a[0] * u + b[0] / length * v,
                        d[1] / length * 100.0 + b[1] / length * v,
                        d[2] / length * 100.0 + a[2] * u + b[2] / length * v).m_27858740();
            }
        }
        return builder.getByteBuffer();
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
