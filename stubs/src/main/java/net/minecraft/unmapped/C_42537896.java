// Stand-in for the game's LayerHeldItem (Minecraft 1.8.9): the render layer for an entity's held
// item, here drawn as one model part (the game's items are its content).
package net.minecraft.unmapped;

public class C_42537896 {
    public C_94760802 item;

    public void m_90564419(C_74425583 entity, float limbSwing, float limbSwingAmount, float partialTicks,
                           float ageInTicks, float netHeadYaw, float headPitch, float scale) {
        if (this.item != null) {
            this.item.m_71968273(scale);
        }
    }
}
