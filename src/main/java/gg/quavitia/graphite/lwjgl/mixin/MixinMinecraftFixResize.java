/*
 * Adjusts Minecraft's resize handling in two ways. One read of f_96101654 inside m_14973631 is
 * redirected. After m_81815981 returns, the window size is re-read from Display into f_31800787
 * and f_74192110 and then pushed through m_60801884.
 */
package gg.quavitia.graphite.lwjgl.mixin;

import io.github.valvotra.legacylwjgl3.util.OS;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.Display;
import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinMinecraftFixResize {

	@Shadow private boolean f_96101654;
	@Shadow public int f_31800787;
	@Shadow public int f_74192110;

	@Shadow protected abstract void m_60801884(int width, int height);

	// The fullscreen flag is only honoured here on Windows; elsewhere it reads as false.
	@Redirect(method = "m_14973631", at = @At(value = "FIELD", target = "Lnet/minecraft/client/Minecraft;f_96101654:Z", opcode = Opcodes.GETFIELD))
	private boolean fullscreenResizeCheck(Minecraft instance) {
		if (OS.current() == OS.WINDOWS) {
			return f_96101654;
		} else {
			return false;
		}
	}

	@Inject(method = "m_81815981", at = @At("TAIL"))
	private void forceUpdateScreenSize(CallbackInfo ci) {
		f_31800787 = Display.getWidth();
		f_74192110 = Display.getHeight();
		// Each dimension is clamped to at least 1, so a Display width or height of 0 or less is
		// stored and passed on as 1.
		if (f_31800787 <= 0) {
			f_31800787 = 1;
		}

		if (f_74192110 <= 0) {
			f_74192110 = 1;
		}

		// Called only after both values are clamped, so m_60801884 never receives zero or a
		// negative size.
		m_60801884(f_31800787, f_74192110);
	}

}
