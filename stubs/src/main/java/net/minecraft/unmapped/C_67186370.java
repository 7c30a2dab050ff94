// Stand-in for the game's ModelBox (Minecraft 1.8.9): one box of a model part, its corners in model
// units. m_03447835 draws its six faces as quads through the Tessellator, each face showing the whole
// texture (the game maps each face to its own part of the texture).
package net.minecraft.unmapped;

import org.lwjgl.opengl.GL11;

public class C_67186370 {
    public final float f_40644007;
    public final float f_73985760;
    public final float f_44229910;
    public final float f_42070855;
    public final float f_38487215;
    public final float f_19931009;

    public C_67186370(C_94760802 part, int texU, int texV, float x, float y, float z, int dx, int dy, int dz, float delta, boolean mirror) {
        this.f_40644007 = x;
        this.f_73985760 = y;
        this.f_44229910 = z;
        this.f_42070855 = x + dx;
        this.f_38487215 = y + dy;
        this.f_19931009 = z + dz;
    }

    public void m_03447835(C_93396801 builder, float scale) {
        float[][] corners = {
            {this.f_40644007 * scale, this.f_42070855 * scale},
            {this.f_73985760 * scale, this.f_38487215 * scale},
            {this.f_44229910 * scale, this.f_19931009 * scale},
        };
        builder.m_90389466(GL11.GL_QUADS, C_90362304.f_56603916);
        for (int face = 0; face < 6; face++) {
            int[] corner = new int[3];
            corner[face / 2] = face % 2;
            for (int vertex = 0; vertex < 4; vertex++) {
                // Counter-clockwise seen from outside, as culling wants: mirrored on the low side.
                corner[(face / 2 + 1) % 3] = (vertex == 1 || vertex == 2 ? 1 : 0) ^ (1 - face % 2);
                corner[(face / 2 + 2) % 3] = vertex / 2;
                builder.m_07150154(corners[0][corner[0]], corners[1][corner[1]], corners[2][corner[2]])
                        .m_37170459(corner[(face / 2 + 1) % 3], vertex / 2).m_27858740();
            }
        }
        C_96603444.m_23865043().m_70070273();
    }
}
