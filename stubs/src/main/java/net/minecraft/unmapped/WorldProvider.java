// Stand-in for the game's WorldProvider (Minecraft 1.8.9), the dimension of a world, which the mod
// reaches only through C_64041439.f_00524883; the mod never names it, so the name here is free.
// The overworld (dimension 0, a surface world with a coloured sky, with sunrise and sunset colours
// only once they are set) unless the dimension is set to 1, the end.
package net.minecraft.unmapped;

public class WorldProvider {
    public int dimension;
    /** Red, green, blue and alpha of the sunrise or sunset fan, or null for none. */
    public float[] sunsetColors;

    public int m_94051470() {
        return this.dimension;
    }

    public boolean m_30674582() {
        return true;
    }

    public float[] m_12534257(float celestialAngle, float tickDelta) {
        return this.sunsetColors;
    }

    public boolean m_92219027() {
        return true;
    }
}
