// Stand-in for the game's VertexFormat (Minecraft 1.8.9): the elements of a vertex, each one's byte
// offset, and the stride (the offset the next element would get).
package net.minecraft.unmapped;

import java.util.ArrayList;
import java.util.List;

public class C_26773790 {
    private final List<C_28271920> f_77733067 = new ArrayList<>();
    private final List<Integer> f_35947310 = new ArrayList<>();
    private int nextOffset;

    public C_26773790() {
    }

    public C_26773790(C_26773790 format) {
        this();
        for (C_28271920 element : format.m_64127536()) {
            this.m_47489906(element);
        }
    }

    public void m_14371577() {
        this.f_77733067.clear();
        this.f_35947310.clear();
        this.nextOffset = 0;
    }

    public C_26773790 m_47489906(C_28271920 element) {
        this.f_77733067.add(element);
        this.f_35947310.add(this.nextOffset);
        this.nextOffset += element.size();
        return this;
    }

    public int m_87337626() {
        return this.nextOffset;
    }

    public List<C_28271920> m_64127536() {
        return this.f_77733067;
    }

    public int m_06243885(int index) {
        return this.f_35947310.get(index);
    }
}
