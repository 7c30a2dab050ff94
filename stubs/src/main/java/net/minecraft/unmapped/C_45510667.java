// Stand-in for the game's MathHelper (Minecraft 1.8.9): floor, sine and cosine.
package net.minecraft.unmapped;

public class C_45510667 {
    public static int m_80489169(double value) {
        return (int) Math.floor(value);
    }

    public static float m_61414107(float value) {
        return (float) Math.sin(value);
    }

    public static float m_64246150(float value) {
        return (float) Math.cos(value);
    }
}
