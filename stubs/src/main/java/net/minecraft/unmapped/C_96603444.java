// Stand-in for the game's Tessellator (Minecraft 1.8.9): the shared buffer builder and its draw.
package net.minecraft.unmapped;

public class C_96603444 {
    private static final C_96603444 INSTANCE = new C_96603444(0x200000);

    private final C_93396801 builder;
    private final C_17281583 uploader = new C_17281583();

    public C_96603444(int bufferSize) {
        this.builder = new C_93396801(bufferSize);
    }

    public static C_96603444 m_23865043() {
        return INSTANCE;
    }

    public C_93396801 m_74061400() {
        return this.builder;
    }

    public void m_70070273() {
        this.uploader.m_56354013(this.builder);
    }
}
