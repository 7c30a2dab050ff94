// Stand-in for the game's WorldClient (Minecraft 1.8.9): the client's world.
package net.minecraft.unmapped;

public class C_34399650 extends C_64041439 {
}
