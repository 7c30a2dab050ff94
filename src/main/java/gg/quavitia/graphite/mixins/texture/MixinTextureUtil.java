/*
 * Replaces static texture utility methods so that texture ids, binding and storage go through the
 * GL texture bridge and Vulkan-backed images. Id creation and plain binding are handed straight to
 * the bridge. Allocation binds the id, sets mip LOD parameters on GL_TEXTURE_2D, and makes sure
 * the bound bridge texture owns an image of the requested size and mip count.
 */
package gg.quavitia.graphite.mixins.texture;

import gg.quavitia.graphite.compatibility.opengl.GLTextureBridge;
import gg.quavitia.graphite.render.textures.GraphiteImage;
import gg.quavitia.graphite.render.textures.Textures;

import net.minecraft.unmapped.C_88095733;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.vulkan.VK10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Overwrite;

@Mixin(C_88095733.class)
public class MixinTextureUtil {

    @Overwrite(remap = false)
    public static int m_92095050() {
        return GLTextureBridge.genTextureId();
    }

    @Overwrite
    public static void m_61203225(int textureId, int maxLevel, int width, int height) {
        GLTextureBridge.bindTexture(textureId);

        // Depends on the bind just above, which makes this id the bridge's bound texture.
        GLTextureBridge glTexture = GLTextureBridge.getBoundTexture();
        GraphiteImage image = glTexture.getGraphiteImage();

        // With maxLevel 0 no LOD parameters are set at all.
        if (maxLevel > 0) {
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL, maxLevel);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MIN_LOD, 0);
            GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LOD, maxLevel);
            GL11.glTexParameterf(GL11.GL_TEXTURE_2D, GL14.GL_TEXTURE_LOD_BIAS, 0.0f);
        }

        // Recreate the backing image when it is missing or its size or mip count changed
        if (image == null || image.mipLevels != maxLevel + 1 || image.width != width || image.height != height) {
            // The old image is freed before the bridge texture is given its replacement.
            if (image != null)
                image.free();

            // The image holds maxLevel + 1 levels, so maxLevel 4 asks for 5 levels; a later call
            // with the same size and maxLevel keeps that image.
            image = new GraphiteImage.Builder(width, height)
                    .setName(String.format("Texture %d", textureId))
                    .setMipLevels(maxLevel + 1)
                    .setFormat(VK10.VK_FORMAT_R8G8B8A8_UNORM)
                    .setLinearFiltering(false)
                    .setClamp(false)
                    .createVulkanImage();
            glTexture.setGraphiteImage(image);
            // Only a newly created image is bound to the active texture unit; a reused image is
            // left as it is.
            Textures.bindTexture(GLTextureBridge.activeTexture, image);
        }
    }

    @Overwrite
    public static void m_95833410(int textureId) {
        GLTextureBridge.bindTexture(textureId);
    }

}
