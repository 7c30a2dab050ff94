// Stand-in for the game's Vec3 (Minecraft 1.8.9): an immutable 3D vector.
package net.minecraft.unmapped;

public class C_94584382 {
    public final double f_96140729;
    public final double f_95060918;
    public final double f_88390642;

    public C_94584382(double x, double y, double z) {
        this.f_96140729 = x;
        this.f_95060918 = y;
        this.f_88390642 = z;
    }
}
