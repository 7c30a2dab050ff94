/*
 * Overwrites C_85740840's two static clipboard methods so that reads and writes go straight to
 * SDL's clipboard functions.
 */
package gg.quavitia.graphite.lwjgl.mixin;

import java.util.Objects;

import net.minecraft.unmapped.C_85740840;

import org.lwjgl.sdl.SDLClipboard;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_85740840.class)
public abstract class MixinScreenFixClipboard {

	@Overwrite
	public static String m_38845775() {
		// A null from SDL becomes the empty string, so callers never get null.
		return Objects.requireNonNullElse(SDLClipboard.SDL_GetClipboardText(), "");
	}

	@Overwrite
	public static void m_80874759(String string) {
		SDLClipboard.SDL_SetClipboardText(string);
	}

}
