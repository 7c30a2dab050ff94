/*
 * Keeps the display's text input in step with the value passed to m_52715402. After that method
 * finishes, text input is turned on for a non-null C_85740840 and off for null.
 */
package gg.quavitia.graphite.lwjgl.mixin;

import net.minecraft.client.Minecraft;
import net.minecraft.unmapped.C_85740840;

import org.lwjgl.opengl.Display;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinMinecraftTextInput {
	@Inject(method = "m_52715402", at = @At("TAIL"))
	private void graphite$updateTextInput(C_85740840 screen, CallbackInfo ci) {
		Display.setTextInputActive(screen != null);
	}
}
