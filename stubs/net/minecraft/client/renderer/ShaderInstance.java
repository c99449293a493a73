// Stand-in for the host class net.minecraft.client.renderer.ShaderInstance: declares only what the mod uses.
package net.minecraft.client.renderer;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

/**
 * A core shader program. Its JSON (assets/<ns>/shaders/core/<name>.json) is read and parsed; there
 * is no GPU to compile it on, so construction then fails with an IOException.
 */
public class ShaderInstance {
    public ShaderInstance(ResourceProvider provider, ResourceLocation id, VertexFormat format) throws IOException {
        // Only the JSON file is parsed here, and the parsed object is thrown away; in Minecraft
        // the vertex and fragment programs, samplers and uniforms named in it are loaded from it
        // and then compiled.
        ResourceLocation program = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "shaders/core/" + id.getPath() + ".json");
        Resource resource = provider.getResource(program).orElseThrow(() -> new FileNotFoundException(program.toString()));
        try (Reader reader = resource.openAsReader()) {
            JsonParser.parseReader(reader).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("Invalid shader program " + program, e);
        }
        throw new IOException("Cannot compile shader " + id + ": no GPU present");
    }

    /** No program is ever linked, so no uniform exists. */
    public Uniform getUniform(String uniform) { return null; }
}
