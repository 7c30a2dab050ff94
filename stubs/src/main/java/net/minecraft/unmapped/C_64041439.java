// Stand-in for the game's World (Minecraft 1.8.9): its dimension and the sky values the mod reads,
// from the time of day as a celestial angle (0 noon, 0.5 midnight), with clear weather (no world
// content here).
package net.minecraft.unmapped;

public class C_64041439 {
    public final WorldProvider f_00524883 = new WorldProvider();
    public float celestialAngle;

    public C_94584382 m_22745506(C_42232651 entity, float tickDelta) {
        float daylight = this.daylight();
        return new C_94584382(0.5 * daylight, 0.7 * daylight, daylight);
    }

    public float m_15038091(float tickDelta) {
        return this.celestialAngle;
    }

    public float m_05796930(float tickDelta) {
        return this.m_15038091(tickDelta) * (float) Math.PI * 2.0F;
    }

    public float m_77661568(float tickDelta) {
        return 0.0F;
    }

    public int m_29794890() {
        return 0;
    }

    public float m_09705407(float tickDelta) {
        return 1.0F - this.daylight();
    }

    /**
     * How bright the sun makes sky light: 1 at noon, 0.2 at midnight.
     */
    public float getSunBrightness(float tickDelta) {
        return 0.2F + 0.8F * this.daylight();
    }

    public double m_58351648() {
        return 63.0;
    }

    /**
     * The packed light at a block (sky light in bits 20-23, block light in bits 4-7): an empty world
     * open to the sky at noon.
     */
    public int getCombinedLight(int x, int y, int z) {
        return 15 << 20;
    }

    private float daylight() {
        return ((float) Math.cos(this.celestialAngle * Math.PI * 2.0) + 1.0F) / 2.0F;
    }
}
