/*
 * Makes every C_85740840 implement LegacyLWJGL3ScreenEx, while adding no fields or methods of its
 * own.
 */
package gg.quavitia.graphite.lwjgl.mixin;

import io.github.valvotra.legacylwjgl3.LegacyLWJGL3ScreenEx;

import net.minecraft.unmapped.C_85740840;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(C_85740840.class)
public abstract class MixinScreenExtension implements LegacyLWJGL3ScreenEx {}
