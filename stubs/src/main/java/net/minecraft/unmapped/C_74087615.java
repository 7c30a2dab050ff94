// Stand-in for the game's NBTTagCompound (Minecraft 1.8.9): named string tags, printed as {k:"v",...}.
package net.minecraft.unmapped;

import java.util.LinkedHashMap;
import java.util.Map;

public class C_74087615 {
    /**
     * Keeps insertion order, unlike the game's compound, whose hash map has none.
     */
    private final Map<String, String> tags = new LinkedHashMap<>();

    public void m_91017064(String key, String value) {
        this.tags.put(key, value);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, String> entry : this.tags.entrySet()) {
            if (builder.length() > 1) {
                builder.append(',');
            }
            builder.append(entry.getKey()).append(":\"").append(entry.getValue().replace("\"", "\\\"")).append('"');
        }
        return builder.append('}').toString();
    }
}
