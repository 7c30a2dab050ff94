/*
 * Adds to LWJGL's GL20 class, without remapping, private static overloads whose names drop the fv
 * or iv suffix, plus a glShaderSource overload that takes a ByteBuffer. Each suffixless overload
 * forwards to the matching suffixed uniform upload. The @Shadow declarations stand for the
 * existing GL20 methods, so their empty bodies here are never run, and calls inside the added
 * methods reach the real ones. Every forwarder passes location, transpose flag and buffer through
 * unchanged, so the buffer's position and limit rules are those of the suffixed call.
 */
package gg.quavitia.graphite.lwjgl.mixin;

import gg.quavitia.graphite.lwjgl.CompatStub;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.lwjgl.opengl.GL20;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Mixin(value = GL20.class, remap = false)
public abstract class GL20Mixin {

	@Shadow public static void glUniformMatrix4fv(int location, boolean transpose, FloatBuffer value) {}
	@Shadow public static void glUniform2fv(int location, FloatBuffer value) {}
	@Shadow public static void glUniform1iv(int location, IntBuffer value) {}
	@Shadow public static void glUniform1fv(int location, FloatBuffer value) {}
	@Shadow public static void glUniform2iv(int location, IntBuffer value) {}
	@Shadow public static void glUniform3iv(int location, IntBuffer value) {}
	@Shadow public static void glUniform3fv(int location, FloatBuffer value) {}
	@Shadow public static void glUniform4iv(int location, IntBuffer value) {}
	@Shadow public static void glUniform4fv(int location, FloatBuffer value) {}
	@Shadow public static void glUniformMatrix2fv(int location, boolean transpose, FloatBuffer value) {}
	@Shadow public static void glUniformMatrix3fv(int location, boolean transpose, FloatBuffer value) {}

	/**
	 * Varargs form; the ByteBuffer overload below hands it a single String, which arrives as a
	 * one-element array.
	 */
	@Shadow
	public static void glShaderSource(int shader, CharSequence... string) {}

	// Reads the buffer up to its limit as shader source; the position is reset to 0 afterwards.
	@CompatStub
	@Unique
	private static void glShaderSource(int shader, ByteBuffer string) {
		// The array is sized by limit rather than remaining bytes, and the position is rewound
		// first, so bytes before the current position are included: a buffer at position 5 with
		// limit 12 yields all 12 bytes.
		byte[] data = new byte[string.limit()];
		string.position(0);
		string.get(data);
		string.position(0);

		// new String(byte[]) decodes the bytes with the platform default charset.
		glShaderSource(shader, new String(data));
	}

	@CompatStub
	@Unique
	private static void glUniformMatrix4(int location, boolean transpose, FloatBuffer value) {
		glUniformMatrix4fv(location, transpose, value);
	}

	@CompatStub
	@Unique
	private static void glUniform2(int location, FloatBuffer value) {
		glUniform2fv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform1(int location, IntBuffer value) {
		glUniform1iv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform1(int location, FloatBuffer value) {
		glUniform1fv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform2(int location, IntBuffer value) {
		glUniform2iv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform3(int location, IntBuffer value) {
		glUniform3iv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform3(int location, FloatBuffer value) {
		glUniform3fv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform4(int location, IntBuffer value) {
		glUniform4iv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniform4(int location, FloatBuffer value) {
		glUniform4fv(location, value);
	}

	@CompatStub
	@Unique
	private static void glUniformMatrix2(int location, boolean transpose, FloatBuffer value) {
		glUniformMatrix2fv(location, transpose, value);
	}

	@CompatStub
	@Unique
	private static void glUniformMatrix3(int location, boolean transpose, FloatBuffer value) {
		glUniformMatrix3fv(location, transpose, value);
	}

}
