/*
 * Checks shader resources on the test classpath against renderer sources read as plain text from
 * src/main/java. The uniform test takes every getUniform("…") name from two renderer files. It
 * requires each name to be listed in the JSON uniforms array of each mapped core program and
 * declared as a GLSL uniform in that program's sources. The preset test cuts the PRESETS = {…}
 * initializer out of GeckoRendererEffects and loads the post chain JSON for each quoted name. It
 * then requires every pass's program JSON and that program's vertex and fragment files to exist.
 * Any missing resource fails through resource()'s assertNotNull.
 */
package net.lanvirel.shaders;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The shader resources the renderers load by name: core shaders with the uniforms the code sets,
 * and the screen-effect chains with the programs they name.
 */
class ShaderResourcesTest {
	private static final ClassLoader LOADER = ShaderResourcesTest.class.getClassLoader();

	private static String code(String file) throws IOException {
		// The path is relative, so it resolves against the working directory; tests must run from
		// the project root.
		return Files.readString(Path.of("src/main/java/net/lanvirel/client/renderer", file));
	}

	private static Set<String> all(String text, String regex) {
		var found = new HashSet<String>();
		// Collects capture group 1 of every match into a set, so duplicates collapse; no match
		// gives an empty set.
		for (var matcher = Pattern.compile(regex).matcher(text); matcher.find(); ) found.add(matcher.group(1));
		return found;
	}

	private static String resource(String path) throws IOException {
		var stream = LOADER.getResourceAsStream(path);
		// A missing resource fails with its path instead of a NullPointerException further on.
		assertNotNull(stream, "missing resource " + path);
		try (stream) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static JsonObject json(String path) throws IOException {
		return JsonParser.parseString(resource(path)).getAsJsonObject();
	}

	/** Returns the vertex and fragment sources a program JSON names, failing if either is missing. */
	private static String sources(JsonObject program, String folder) throws IOException {
		var text = new StringBuilder();
		// The vertex and fragment texts are joined, so a uniform declared in either stage
		// satisfies the GLSL check.
		for (String key : new String[] {"vertex", "fragment"}) {
			// Splits at the first colon into namespace and path, so "lanvirel:x" as a vertex entry
			// loads assets/lanvirel/shaders/<folder>/x.vsh.
			String[] id = program.get(key).getAsString().split(":", 2);
			text.append(resource("assets/" + id[0] + "/shaders/" + folder + "/" + id[1]
					+ (key.equals("vertex") ? ".vsh" : ".fsh")));
		}
		return text.toString();
	}

	@Test
	void coreShadersDeclareEveryUniformTheCodeSets() throws IOException {
		String mesh = code("AnimatedWorldMesh.java"), glow = code("GuiItemLighting.java");
		// Guards against the pattern matching nothing, which would let the loop below pass without
		// checking anything.
		assertFalse(all(mesh, "getUniform\\(\"(\\w+)\"\\)").isEmpty());
		for (var shader : Map.of("gecko_animated_mesh", mesh, "gecko_animated_translucent", mesh,
				"gecko_item_glow_cutout", glow).entrySet()) {
			var program = json("assets/lanvirel/shaders/core/" + shader.getKey() + ".json");
			String glsl = sources(program, "core");
			var declared = new HashSet<String>();
			for (JsonElement uniform : program.getAsJsonArray("uniforms"))
				declared.add(uniform.getAsJsonObject().get("name").getAsString());
			for (String name : all(shader.getValue(), "getUniform\\(\"(\\w+)\"\\)")) {
				// The name must appear in the program JSON's uniforms list and, below, in the GLSL
				// sources.
				assertTrue(declared.contains(name), shader.getKey() + " lacks uniform " + name);
				// The \b stops a prefix from matching, so a declared FooBar does not count for a
				// name Foo.
				assertTrue(Pattern.compile("uniform \\w+ " + name + "\\b").matcher(glsl).find(),
						shader.getKey() + " source lacks uniform " + name);
			}
		}
	}

	@Test
	void everyPresetChainNamesExistingPrograms() throws IOException {
		// (?s) lets .* cross line breaks; the result is only the text between the braces after
		// PRESETS =, up to the first closing brace.
		String presets = code("GeckoRendererEffects.java").replaceAll("(?s).*PRESETS = \\{([^}]*)}.*", "$1");
		assertFalse(all(presets, "\"(\\w+)\"").isEmpty());
		for (String preset : all(presets, "\"(\\w+)\"")) {
			var chain = json("assets/lanvirel/shaders/post/geckorenderer/" + preset + ".json");
			for (JsonElement pass : chain.getAsJsonArray("passes")) {
				String[] id = pass.getAsJsonObject().get("name").getAsString().split(":", 2);
				// The sources are loaded only so that a missing file fails the test; the text
				// itself is not used.
				sources(json("assets/" + id[0] + "/shaders/program/" + id[1] + ".json"), "program");
			}
		}
	}
}
