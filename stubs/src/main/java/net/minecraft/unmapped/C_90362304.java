// Stand-in for the game's DefaultVertexFormats (Minecraft 1.8.9): the vertex formats the game draws
// with, built from shared elements.
package net.minecraft.unmapped;

import net.minecraft.unmapped.C_28271920.C_78249581;
import net.minecraft.unmapped.C_28271920.C_83569783;

public class C_90362304 {
    private static final C_28271920 POSITION_3F = new C_28271920(C_78249581.f_74826271, C_83569783.f_15466443, 3);
    private static final C_28271920 COLOR_4UB = new C_28271920(C_78249581.f_51876560, C_83569783.f_33471100, 4);
    private static final C_28271920 TEX_2F = new C_28271920(C_78249581.f_74826271, C_83569783.f_45563463, 2);
    /**
     * Unlike the game, whose lightmap element TEX_2S carries UV index 1 while TEX_2F has index 0,
     * no index is passed to these elements, so TEX_2F and TEX_2S differ here only by their type.
     */
    private static final C_28271920 TEX_2S = new C_28271920(C_78249581.f_82584333, C_83569783.f_45563463, 2);
    private static final C_28271920 NORMAL_3B = new C_28271920(C_78249581.f_45355406, C_83569783.f_57868036, 3);
    private static final C_28271920 PADDING_1B = new C_28271920(C_78249581.f_45355406, C_83569783.f_08309305, 1);

    public static final C_26773790 f_51724203 = format(POSITION_3F, COLOR_4UB, TEX_2F, TEX_2S);
    public static final C_26773790 f_97182414 = format(POSITION_3F, COLOR_4UB, TEX_2F, NORMAL_3B, PADDING_1B);
    public static final C_26773790 f_56603916 = format(POSITION_3F, TEX_2F, NORMAL_3B, PADDING_1B);
    public static final C_26773790 f_53443463 = format(POSITION_3F, TEX_2F, COLOR_4UB, TEX_2S);
    public static final C_26773790 f_63729920 = format(POSITION_3F);
    public static final C_26773790 f_58409821 = format(POSITION_3F, COLOR_4UB);
    public static final C_26773790 f_42968381 = format(POSITION_3F, TEX_2F);
    public static final C_26773790 f_37969496 = format(POSITION_3F, NORMAL_3B, PADDING_1B);
    public static final C_26773790 f_70949019 = format(POSITION_3F, TEX_2F, COLOR_4UB);
    public static final C_26773790 f_35765083 = format(POSITION_3F, TEX_2F, NORMAL_3B, PADDING_1B);
    public static final C_26773790 f_09254127 = format(POSITION_3F, TEX_2F, TEX_2S, COLOR_4UB);
    public static final C_26773790 f_99871898 = format(POSITION_3F, TEX_2F, COLOR_4UB, NORMAL_3B, PADDING_1B);

    private static C_26773790 format(C_28271920... elements) {
        C_26773790 format = new C_26773790();
        for (C_28271920 element : elements) {
            format.m_47489906(element);
        }
        return format;
    }
}
