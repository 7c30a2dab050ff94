// Stand-in for the game's EnumChatFormatting (Minecraft 1.8.9); only the constant the mod uses
// (RESET). As in the game, toString gives the formatting code.
package net.minecraft.unmapped;

public enum C_49122968 {
    f_97748739('r');

    private final String code;

    C_49122968(char code) {
        this.code = "\u00a7" + code;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
