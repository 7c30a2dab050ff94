// Stand-in for the game's Entity (Minecraft 1.8.9): a position in a world. The mod reads the
// position and world, and replaces the brightness and hover-event lookups.
package net.minecraft.unmapped;

import java.util.UUID;

public abstract class C_42232651 {
    public double f_78826675;
    public double f_31030949;
    public double f_97691941;
    public C_64041439 f_94306729;
    private final UUID uuid = UUID.randomUUID();

    public float m_75246573() {
        return 0.0F;
    }

    public int m_81920515(float tickDelta) {
        return 0;
    }

    public UUID m_90846921() {
        return this.uuid;
    }

    public String m_98997855() {
        return "entity";
    }

    protected C_47749898 m_25381068() {
        return new C_47749898(C_47749898.C_56863378.f_64512803, new C_69136080(this.m_98997855()));
    }

    public C_94584382 m_53162711(float tickDelta) {
        return new C_94584382(this.f_78826675, this.f_31030949 + this.m_75246573(), this.f_97691941);
    }
}
