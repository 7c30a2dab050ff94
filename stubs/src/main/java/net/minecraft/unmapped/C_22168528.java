// Stand-in for the game's ResourceLocation (Minecraft 1.8.9): the path of a game resource, a map key.
package net.minecraft.unmapped;

public class C_22168528 {
    private final String path;

    public C_22168528(String path) {
        this.path = path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof C_22168528 location && location.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.path;
    }
}
