// Stand-in for the game's FontRenderer (Minecraft 1.8.9). The mod only uses it as a type.
package net.minecraft.unmapped;

public class C_23014920 {
}
