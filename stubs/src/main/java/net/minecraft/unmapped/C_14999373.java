// Stand-in for the game's RenderHelper (Minecraft 1.8.9): turns the fixed item lighting on and off.
// The mod replaces all three methods.
package net.minecraft.unmapped;

public class C_14999373 {
    public static void m_00064778() {
        C_37925375.m_58735801();
        C_37925375.m_60522809();
    }

    public static void m_28358909() {
        m_00064778();
    }

    public static void m_94129982() {
        C_37925375.m_04437956();
    }
}
