// Stand-in for the game's LayerHeldItem (Minecraft 1.8.9): the render layer for an entity's held
// item. Drawing the item is the game's content; the body is empty.
package net.minecraft.unmapped;

public class C_42537896 {
    public void m_90564419(C_74425583 entity, float limbSwing, float limbSwingAmount, float partialTicks,
                           float ageInTicks, float netHeadYaw, float headPitch, float scale) {
    }
}
