/*
 * Builds one binary shader archive per entry of a fixed list. For each entry, the vertex and
 * fragment GLSL have their include lines expanded and are each compiled twice by shaderc with the
 * entry's macros: once to preprocessed text and once to SPIR-V for Vulkan 1.0. The preprocessed
 * text of both stages is scanned with regular expressions for sampler declarations and a
 * push-constant block. Samplers are merged by set and binding, and the push size is the larger of
 * the two stages. One compiler handle serves the whole run, and a failed compile or an unparsable
 * declaration throws and ends it.
 */
import static org.lwjgl.util.shaderc.Shaderc.*;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles the GLSL under the source folder to SPIR-V with shaderc and writes one archive per
 * shader key, in the format ShaderLibrary reads. Run at build time:
 * java -cp <lwjgl and lwjgl-shaderc jars> ShaderArchives.java <source folder> <output folder>
 *
 * The archive's sampler bindings and push-constant size are read from the preprocessed GLSL.
 */
public class ShaderArchives {
    private static final int MAGIC = 0x47534841;
    private static final int VERSION = 2;
    /**
     * Descriptor-type byte written for every binding record, since only sampler declarations are
     * collected.
     */
    private static final int COMBINED_IMAGE_SAMPLER = 1;
    private static final int STAGE_VERTEX = 1;
    private static final int STAGE_FRAGMENT = 5;

    /**
     * Matches only a whole line that is exactly #include "name", so an indented or commented
     * include line is not expanded here.
     */
    private static final Pattern INCLUDE = Pattern.compile("(?m)^#include \"([^\"]+)\"$");
    /**
     * Needs a layout(...) qualifier right before uniform sampler2D or sampler2DArray. Group 1 is
     * the qualifier text and group 2 the variable name, and any other sampler type is not
     * recorded.
     */
    private static final Pattern SAMPLER = Pattern.compile(
        "layout\\s*\\(([^)]*)\\)\\s*uniform\\s+(?:sampler2D|sampler2DArray)\\s+(\\w+)\\s*;");
    /**
     * Group 1 is the text between the braces of a push_constant block.
     */
    private static final Pattern PUSH_BLOCK = Pattern.compile(
        "layout\\s*\\(\\s*push_constant\\s*\\)\\s*uniform\\s+\\w+\\s*\\{([^}]*)\\}");
    /**
     * Strips a leading layout(...) from a member, so any explicit offset there is not used and the
     * size follows std430 packing alone.
     */
    private static final Pattern MEMBER_LAYOUT = Pattern.compile("^layout\\s*\\([^)]*\\)\\s*");

    /** Size and alignment in bytes of the types a push-constant block may hold (std430). */
    private static final Map<String, int[]> TYPES = Map.of(
        "float", new int[] {4, 4},
        "int", new int[] {4, 4},
        "uint", new int[] {4, 4},
        "vec2", new int[] {8, 8},
        "vec3", new int[] {12, 16},
        "vec4", new int[] {16, 16},
        "mat4", new int[] {64, 16}
    );

    /**
     * key names the output file key.bin, and each define is set to 1 for both stages, so one
     * source pair yields different archives.
     */
    private record Shader(String key, String vertex, String fragment, String... defines) {}

    /**
     * Each entry writes one archive, so two entries with the same key would leave only the later
     * file.
     */
    private static final List<Shader> SHADERS = List.of(
        new Shader("blit", "fullscreen.vert", "blit.frag"),
        new Shader("blit_flipped", "fullscreen.vert", "blit.frag", "FLIP_Y"),
        new Shader("menu_blur", "fullscreen.vert", "menu_blur.frag"),
        new Shader("clouds", "core.vert", "core.frag"),
        new Shader("core_buffers", "core.vert", "core.frag"),
        new Shader("core_buffers_block", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE", "HAS_LIGHTMAP"),
        new Shader("core_buffers_block_normals", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE", "HAS_NORMAL"),
        new Shader("core_buffers_entity", "core.vert", "core.frag", "HAS_TEXTURE", "HAS_NORMAL"),
        new Shader("core_buffers_particle", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE", "HAS_LIGHTMAP"),
        new Shader("core_buffers_position", "core.vert", "core.frag"),
        new Shader("core_buffers_position_color", "core.vert", "core.frag", "HAS_COLOR"),
        new Shader("core_buffers_position_texture", "core.vert", "core.frag", "HAS_TEXTURE"),
        new Shader("core_buffers_position_normal", "core.vert", "core.frag", "HAS_NORMAL"),
        new Shader("core_buffers_position_texture_color", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE"),
        new Shader("core_buffers_position_texture_normal", "core.vert", "core.frag", "HAS_TEXTURE", "HAS_NORMAL"),
        new Shader("core_buffers_position_texture2_color", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE", "HAS_LIGHTMAP"),
        new Shader("core_buffers_position_texture_color_normal", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE", "HAS_NORMAL"),
        new Shader("gui_position", "core.vert", "core.frag"),
        new Shader("gui_position_color", "core.vert", "core.frag", "HAS_COLOR"),
        new Shader("gui_position_texture", "core.vert", "core.frag", "HAS_TEXTURE"),
        new Shader("gui_position_texture_color", "core.vert", "core.frag", "HAS_COLOR", "HAS_TEXTURE"),
        new Shader("sky_vbo", "sky_vbo.vert", "sky_vbo.frag"),
        new Shader("entity_instanced", "entity_instanced.vert", "entity_instanced.frag"),
        new Shader("entity_instanced_glint", "entity_instanced.vert", "entity_instanced.frag", "GLINT")
    );

    private record Binding(int set, int binding, String name) {}

    private record Stage(int stage, String preprocessed, byte[] spirv) {}

    /**
     * Takes the source folder as args[0] and the output folder as args[1], and the output folder
     * may already exist.
     */
    public static void main(String[] args) throws IOException {
        Path sourceDir = Path.of(args[0]);
        Path outputDir = Path.of(args[1]);
        Files.createDirectories(outputDir);
        // A single compiler handle serves every compile and is released in the finally block, even
        // when a compile throws.
        long compiler = shaderc_compiler_initialize();
        try {
            for (Shader shader : SHADERS) {
                // Vertex comes before fragment. This order is kept in the archive and lets the
                // fragment stage's sampler name win when both stages use the same set and binding.
                List<Stage> stages = List.of(
                    compile(compiler, sourceDir, shader.vertex(), shaderc_vertex_shader, STAGE_VERTEX, shader.defines()),
                    compile(compiler, sourceDir, shader.fragment(), shaderc_fragment_shader, STAGE_FRAGMENT, shader.defines())
                );
                // Opening the file truncates any existing archive of the same key.
                try (OutputStream out = Files.newOutputStream(outputDir.resolve(shader.key() + ".bin"))) {
                    writeArchive(new DataOutputStream(out), stages);
                }
            }
        } finally {
            shaderc_compiler_release(compiler);
        }
    }

    private static Stage compile(long compiler, Path sourceDir, String file, int kind, int stage, String... defines)
        throws IOException {
        String source = withIncludes(sourceDir, file);
        long options = shaderc_compile_options_initialize();
        try {
            shaderc_compile_options_set_target_env(options, shaderc_target_env_vulkan, shaderc_env_version_vulkan_1_0);
            for (String define : defines) {
                shaderc_compile_options_add_macro_definition(options, define, "1");
            }
            // The preprocessed text is only parsed for samplers and the push block, so code that
            // the defines switch off is not seen.
            String preprocessed = new String(
                result(shaderc_compile_into_preprocessed_text(compiler, source, kind, file, "main", options), file),
                StandardCharsets.UTF_8);
            // Compiles the same expanded source with the same options again, this time to SPIR-V.
            byte[] spirv = result(shaderc_compile_into_spv(compiler, source, kind, file, "main", options), file);
            return new Stage(stage, preprocessed, spirv);
        } finally {
            shaderc_compile_options_release(options);
        }
    }

    /** Puts each #include "name" line's file in its place; included files include nothing. */
    private static String withIncludes(Path sourceDir, String file) throws IOException {
        Matcher include = INCLUDE.matcher(Files.readString(sourceDir.resolve(file)));
        StringBuilder source = new StringBuilder();
        while (include.find()) {
            // quoteReplacement keeps a $ or \ in the included text from being read as a group
            // reference, and the included file is resolved against the source folder.
            include.appendReplacement(source, Matcher.quoteReplacement(Files.readString(sourceDir.resolve(include.group(1)))));
        }
        return include.appendTail(source).toString();
    }

    /**
     * Copies the output bytes before release, since the buffer lives in the result's native
     * memory. A failed status throws with the file name and shaderc's message, and the result is
     * still released.
     */
    private static byte[] result(long result, String file) {
        try {
            if (shaderc_result_get_compilation_status(result) != shaderc_compilation_status_success) {
                throw new IllegalStateException(file + ": " + shaderc_result_get_error_message(result));
            }
            ByteBuffer bytes = shaderc_result_get_bytes(result);
            byte[] copy = new byte[bytes.remaining()];
            bytes.get(copy);
            return copy;
        } finally {
            shaderc_result_release(result);
        }
    }

    private static void writeArchive(DataOutputStream out, List<Stage> stages) throws IOException {
        // Bindings of all stages, ordered by set and binding; the push block is the largest any
        // stage declares, -1 when none does.
        Map<Long, Binding> bindings = new TreeMap<>();
        int pushConstantBytes = -1;
        for (Stage stage : stages) {
            for (Binding binding : samplers(stage.preprocessed())) {
                // Set goes in the upper 32 bits and binding in the lower, so the TreeMap orders by
                // set, then binding: set 0 binding 5 is key 5 and sorts before set 1 binding 0,
                // key 4294967296.
                bindings.put(((long) binding.set() << 32) | binding.binding(), binding);
            }
            // Stays -1 only when neither stage declares a push block.
            pushConstantBytes = Math.max(pushConstantBytes, pushBlockSize(stage.preprocessed()));
        }
        out.writeInt(MAGIC);
        out.writeInt(VERSION);
        out.writeInt(pushConstantBytes);
        out.writeInt(bindings.size());
        for (Binding binding : bindings.values()) {
            out.writeInt(binding.set());
            out.writeInt(binding.binding());
            out.writeByte(COMBINED_IMAGE_SAMPLER);
            // writeUTF writes a two-byte length and then the name in modified UTF-8.
            out.writeUTF(binding.name());
        }
        out.writeInt(stages.size());
        for (Stage stage : stages) {
            out.writeByte(stage.stage());
            out.writeUTF("main");
            // Byte length of the SPIR-V, written ahead of its bytes.
            out.writeInt(stage.spirv().length);
            out.write(stage.spirv());
        }
        out.flush();
    }

    private static List<Binding> samplers(String source) {
        List<Binding> samplers = new ArrayList<>();
        Matcher sampler = SAMPLER.matcher(source);
        while (sampler.find()) {
            String layout = sampler.group(1);
            // A missing set means 0, while a missing binding throws.
            samplers.add(new Binding(layoutValue(layout, "set", 0), layoutValue(layout, "binding", -1), sampler.group(2)));
        }
        return samplers;
    }

    private static int layoutValue(String layout, String name, int fallback) {
        // The \b start keeps set from matching inside a longer word such as offset, and only the
        // first match in the qualifier counts.
        Matcher value = Pattern.compile("\\b" + name + "\\s*=\\s*(\\d+)").matcher(layout);
        if (value.find()) {
            return Integer.parseInt(value.group(1));
        }
        // A negative fallback marks the qualifier as required.
        if (fallback < 0) {
            throw new IllegalStateException("Sampler without " + name + ": layout(" + layout + ")");
        }
        return fallback;
    }

    /** The std430 size of the push-constant block, -1 when the source declares none. */
    private static int pushBlockSize(String source) {
        Matcher block = PUSH_BLOCK.matcher(source);
        if (!block.find()) {
            return -1;
        }
        int offset = 0;
        int blockAlignment = 4;
        // Splitting on semicolons leaves the text after the last member, which trims to empty and
        // is skipped.
        for (String member : block.group(1).split(";")) {
            String declaration = MEMBER_LAYOUT.matcher(member.trim()).replaceFirst("");
            if (declaration.isEmpty()) {
                continue;
            }
            // A member must be exactly a known type and a plain name, so an array like float a[4]
            // or a precision word as in highp float x throws.
            String[] words = declaration.split("\\s+");
            int[] type = TYPES.get(words[0]);
            if (type == null || words.length != 2 || !words[1].matches("\\w+")) {
                throw new IllegalStateException("Unsupported push-constant member: " + declaration);
            }
            // Rounds the offset up to the member's alignment, then adds its size: float a then
            // vec3 b gives 0+4=4, then 4 rounds up to 16 and 16+12=28.
            offset = (offset + type[1] - 1) / type[1] * type[1] + type[0];
            blockAlignment = Math.max(blockAlignment, type[1]);
        }
        // Pads the end to the largest member alignment, at least 4: 28 with alignment 16 gives 32,
        // and an empty block gives 0.
        return (offset + blockAlignment - 1) / blockAlignment * blockAlignment;
    }
}
