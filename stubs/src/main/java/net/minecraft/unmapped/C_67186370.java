// Stand-in for the game's ModelBox (Minecraft 1.8.9): one box of a model part, its corners in model
// units. The faces are the game's content; m_03447835 draws nothing here.
package net.minecraft.unmapped;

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
    }
}
