// Stand-in for the host class net.minecraft.client.particle.ParticleEngine: declares only what the mod uses.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * Creates particles through the providers registered for their types, ticks them and removes the dead ones.
 * A provider built from a sprite set gets the sprites its type's definition ({@code particles/<id>.json}) lists.
 */
public class ParticleEngine {
    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final Map<ParticleType<?>, ParticleProvider<?>> PROVIDERS = new HashMap<>();

    private final List<Particle> particles = new ArrayList<>();

    /** Registers a provider fed with the sprites of the type's particle definition. */
    public static <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        PROVIDERS.put(type, registration.create(new DefinitionSprites(type)));
    }

    /** Creates and adds a particle; null when its type has no provider. */
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle createParticle(T options, double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed) {
        ParticleProvider<T> provider = (ParticleProvider<T>) PROVIDERS.get(options.getType());
        if (provider == null)
            return null;
        ClientLevel level = Minecraft.getInstance().level;
        Particle particle = provider.createParticle(options, level, x, y, z, xSpeed, ySpeed, zSpeed);
        // Particles are kept without limit here; Minecraft's engine caps each render type's queue
        // and drops the oldest.
        if (particle != null)
            particles.add(particle);
        return particle;
    }

    public void tick() {
        for (Particle particle : new ArrayList<>(particles))
            particle.tick();
        particles.removeIf(particle -> !particle.isAlive());
    }

    /** The sprites a definition lists, read the first time a particle asks for one. */
    private static final class DefinitionSprites implements SpriteSet {
        private final ParticleType<?> type;
        private List<TextureAtlasSprite> sprites;

        DefinitionSprites(ParticleType<?> type) {
            this.type = type;
        }

        @Override
        public TextureAtlasSprite get(int age, int lifetime) {
            if (sprites == null)
                sprites = load();
            // Index is age × (size − 1) / lifetime, so 4 sprites at age 10 of 20 give 10 × 3 / 20
            // = 1; unlike Minecraft's set, which divides by lifetime unguarded, a zero lifetime
            // gives the first sprite here and later ages the last.
            return sprites.get(lifetime <= 0 ? 0 : Math.min(sprites.size() - 1, age * (sprites.size() - 1) / lifetime));
        }

        private List<TextureAtlasSprite> load() {
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey(type);
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "particles/" + id.getPath() + ".json");
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
            // Sprites load on the first get, not at resource reload as in Minecraft, so this
            // failure surfaces there.
            if (resource.isEmpty())
                throw new IllegalStateException("Missing particle definition " + file);
            List<TextureAtlasSprite> list = new ArrayList<>();
            try (InputStream in = resource.get().open()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement texture : json.getAsJsonArray("textures")) {
                    ResourceLocation name = ResourceLocation.parse(texture.getAsString());
                    // Each sprite keeps its whole texture: the stand-in atlas gives every sprite the full UV square.
                    list.add(new TextureAtlasSprite(ResourceLocation.fromNamespaceAndPath(name.getNamespace(),
                            "particle/" + name.getPath()), 0.0F, 1.0F, 0.0F, 1.0F));
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read particle definition " + file, e);
            }
            return list;
        }
    }
}
