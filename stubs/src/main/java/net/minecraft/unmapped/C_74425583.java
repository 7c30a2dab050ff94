// Stand-in for the game's EntityLivingBase (Minecraft 1.8.9). The mod only uses it as a type.
package net.minecraft.unmapped;

public abstract class C_74425583 extends C_42232651 {
}
