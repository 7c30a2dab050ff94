package gg.quavitia.graphite.mixins.access;

import java.nio.ByteBuffer;

import net.minecraft.unmapped.C_93396801;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the buffer builder's vertex bytes, which start at byte 0 of the returned buffer.
 */
@Mixin(C_93396801.class)
public interface ABufferBuilder {

    @Accessor("byteBuffer")
    ByteBuffer getBuffer();
}
