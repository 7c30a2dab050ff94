// Stand-in for the game's TextureManager (Minecraft 1.8.9): one GL texture id per resource location,
// made on first bind and filled, through TextureUtil, from the image at the location's path under
// assets/minecraft on the class path when there is one.
package net.minecraft.unmapped;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class C_82920792 {
    private final Map<C_22168528, Integer> textures = new HashMap<>();

    public void m_69671809(C_22168528 location) {
        Integer id = this.textures.get(location);
        if (id == null) {
            id = C_88095733.m_92095050();
            this.textures.put(location, id);
            this.load(id, location);
        }
        C_88095733.m_95833410(id);
    }

    public void m_85604610(C_22168528 location) {
        Integer id = this.textures.remove(location);
        if (id != null) {
            C_88095733.m_63913887(id);
        }
    }

    /**
     * Registers a texture the game fills itself under a new location, "dynamic/name_N".
     */
    public C_22168528 getDynamicTextureLocation(String name, int textureId) {
        C_22168528 location = new C_22168528("dynamic/" + name + "_" + this.textures.size());
        this.textures.put(location, textureId);
        return location;
    }

    private void load(int id, C_22168528 location) {
        try (InputStream in = C_82920792.class.getResourceAsStream("/assets/minecraft/" + location)) {
            if (in == null) {
                return;
            }
            BufferedImage image = ImageIO.read(in);
            int width = image.getWidth();
            int height = image.getHeight();
            C_88095733.m_61203225(id, 0, width, height);
            C_88095733.uploadTexture(id, image.getRGB(0, 0, width, height, null, 0, width), width, height, false, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
