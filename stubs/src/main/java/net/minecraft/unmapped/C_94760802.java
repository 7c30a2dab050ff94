// Stand-in for the game's ModelRenderer (Minecraft 1.8.9): a model part, its boxes and child parts,
// drawn through a display list compiled on first render. The mod replaces the display list path.
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.opengl.GL11;

public class C_94760802 {
    public float f_22869807 = 64.0F;
    public float f_25648991 = 32.0F;
    public float f_79022849;
    public float f_84162593;
    public float f_99846060;
    public float f_15806199;
    public float f_79014262;
    public float f_52640217;
    public float f_45650245;
    public float f_31509258;
    public float f_92520601;
    public boolean f_44206281 = true;
    public boolean f_98170859;
    public List<C_67186370> f_14203554 = new ArrayList<>();
    public List<C_94760802> f_81293605 = new ArrayList<>();
    private int f_89354052;
    private boolean f_31795364;

    public void m_71968273(float scale) {
        if (this.f_98170859 || !this.f_44206281) {
            return;
        }
        if (!this.f_31795364) {
            this.m_29024027(scale);
        }
        C_37925375.m_36201038(this.f_45650245, this.f_31509258, this.f_92520601);
        // Pushes the matrix and applies all three rotations on every call, where the game's
        // ModelRenderer takes shorter paths when the angles, or the angles and the rotation point,
        // are zero; the resulting matrix is the same.
        C_37925375.m_55305366();
        this.transform(scale);
        C_37925375.m_52628043(this.f_89354052);
        for (C_94760802 child : this.f_81293605) {
            child.m_71968273(scale);
        }
        C_37925375.m_23590488();
        C_37925375.m_36201038(-this.f_45650245, -this.f_31509258, -this.f_92520601);
    }

    public void m_33949595(float scale) {
        if (this.f_98170859 || !this.f_44206281) {
            return;
        }
        if (!this.f_31795364) {
            this.m_29024027(scale);
        }
        C_37925375.m_55305366();
        this.transform(scale);
        C_37925375.m_52628043(this.f_89354052);
        C_37925375.m_23590488();
    }

    /**
     * Moves to the rotation point, then rotates about Z, Y and X (angles in radians).
     */
    private void transform(float scale) {
        C_37925375.m_36201038(this.f_79022849 * scale, this.f_84162593 * scale, this.f_99846060 * scale);
        C_37925375.m_51248307((float) Math.toDegrees(this.f_52640217), 0.0F, 0.0F, 1.0F);
        C_37925375.m_51248307((float) Math.toDegrees(this.f_79014262), 0.0F, 1.0F, 0.0F);
        C_37925375.m_51248307((float) Math.toDegrees(this.f_15806199), 1.0F, 0.0F, 0.0F);
    }

    private void m_29024027(float scale) {
        this.f_89354052 = C_02041937.m_20884853(1);
        GL11.glNewList(this.f_89354052, GL11.GL_COMPILE);
        for (C_67186370 box : this.f_14203554) {
            box.m_03447835(C_96603444.m_23865043().m_74061400(), scale);
        }
        GL11.glEndList();
        this.f_31795364 = true;
    }
}
