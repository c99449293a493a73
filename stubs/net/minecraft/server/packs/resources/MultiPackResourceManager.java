// Stand-in for the host class net.minecraft.server.packs.resources.MultiPackResourceManager: declares only what the mod uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/**
 * Resources from the class path (assets/<ns>/... of the game and the mod) under the resource pack
 * folders added at start; a pack added later sits above the earlier ones.
 */
public class MultiPackResourceManager implements ResourceManager {
    /**
     * Minecraft's manager takes its packs once, at construction; this list grows through addPack,
     * and later folders are searched first.
     */
    private final List<Path> packs = new CopyOnWriteArrayList<>();

    /** A pack folder holds assets/. */
    public void addPack(Path folder) {
        Path assets = folder.resolve("assets");
        if (!Files.isDirectory(assets)) throw new IllegalArgumentException("No assets folder in resource pack " + folder);
        packs.add(assets.toAbsolutePath().normalize());
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String relative = location.getNamespace() + "/" + location.getPath();
        for (int i = packs.size() - 1; i >= 0; i--) {
            Path file = packs.get(i).resolve(relative);
            if (Files.isRegularFile(file)) return Optional.of(new Resource(() -> Files.newInputStream(file)));
        }
        URL url = loader().getResource("assets/" + relative);
        return url == null ? Optional.empty() : Optional.of(new Resource(url::openStream));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        try {
            // Only class path roots that are folders are walked, so assets inside a jar go
            // unlisted here while getResource still opens them; Minecraft lists vanilla's jar
            // assets too.
            for (URL root : Collections.list(loader().getResources("assets")))
                if (root.getProtocol().equals("file")) collect(Path.of(root.toURI()), folder, filter, found, false);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list class path assets", e);
        }
        for (Path pack : packs) collect(pack, folder, filter, found, true);
        return new LinkedHashMap<>(found);
    }

    private static ClassLoader loader() {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        return context != null ? context : MultiPackResourceManager.class.getClassLoader();
    }

    /** The class path's first copy of a file wins; a pack's copy replaces what is below it. */
    private static void collect(Path assets, String folder, Predicate<ResourceLocation> filter, Map<ResourceLocation, Resource> found, boolean override) {
        List<Path> namespaces = new ArrayList<>();
        try (Stream<Path> list = Files.list(assets)) {
            list.filter(Files::isDirectory).forEach(namespaces::add);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (Path namespace : namespaces) {
            Path start = namespace.resolve(folder);
            if (!Files.isDirectory(start)) continue;
            String ns = namespace.getFileName().toString();
            try (Stream<Path> walk = Files.walk(start)) {
                walk.filter(Files::isRegularFile).forEach(file -> {
                    String path = namespace.relativize(file).toString().replace('\\', '/');
                    ResourceLocation location = ResourceLocation.tryParse(ns + ":" + path);
                    if (location == null || !filter.test(location) || !override && found.containsKey(location)) return;
                    found.put(location, new Resource(() -> Files.newInputStream(file)));
                });
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
