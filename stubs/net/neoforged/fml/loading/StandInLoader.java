// Stand-in for the NeoForge mod loader (FML): finds the mod and its event subscribers among the compiled
// classes, registers them, constructs the mod with its mod bus and fires the loading events in order.
package net.neoforged.fml.loading;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.main.WorldCommands;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.mixin.MixinLaunch;
import net.neoforged.neoforge.common.NeoForge;

public final class StandInLoader {
    /** The mod-bus events in the order NeoForge fires them on a client. */
    static final List<String> MOD_EVENTS = List.of(
            "net.neoforged.neoforge.registries.RegisterEvent",
            "net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent",
            "net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent",
            "net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent",
            "net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterLayerDefinitions",
            "net.neoforged.neoforge.client.event.EntityRenderersEvent$RegisterRenderers",
            "net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent",
            "net.neoforged.neoforge.client.event.RegisterShadersEvent",
            "net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent");
    private static final String MIXIN_PACKAGE = MixinLaunch.MIXIN_PACKAGE.replace('.', '/');

    private static Object mod;
    private static String modId;
    private static final List<Class<?>> SUBSCRIBERS = new ArrayList<>();
    private static final List<String> FIRED = new ArrayList<>();

    private StandInLoader() {
    }

    /** Loads the mod once per class loader and opens the level; later calls do nothing. */
    public static synchronized void start() {
        if (mod != null)
            return;
        IEventBus modBus = BusBuilder.builder().build();
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : findClasses()) {
            Class<?> type;
            try {
                type = Class.forName(name, false, StandInLoader.class.getClassLoader());
            } catch (ClassNotFoundException | LinkageError e) {
                throw new IllegalStateException("cannot load " + name, e);
            }
            if (type.isAnnotationPresent(Mod.class))
                modClasses.add(type);
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                IEventBus bus = subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS;
                bus.register(type);
                SUBSCRIBERS.add(type);
                System.out.println("subscriber " + type.getName() + " on the " + subscriber.bus() + " bus");
            }
        }
        if (modClasses.size() != 1)
            throw new IllegalStateException("expected one @Mod class, found " + modClasses);
        Class<?> modClass = modClasses.get(0);
        modId = modClass.getAnnotation(Mod.class).value();
        try {
            mod = modClass.getConstructor(IEventBus.class).newInstance(modBus);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + modClass.getName(), e);
        }
        System.out.println("loaded mod " + modId + " (" + modClass.getName() + ")");
        for (String eventName : MOD_EVENTS) {
            try {
                Class<?> type = Class.forName(eventName, true, StandInLoader.class.getClassLoader());
                modBus.post((Event) type.getConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot fire " + eventName, e);
            }
            FIRED.add(eventName);
            System.out.println("fired " + eventName.substring(eventName.lastIndexOf('.') + 1));
        }
        WorldCommands.openLevel();
    }

    public static String modId() {
        return modId;
    }

    public static List<Class<?>> subscribers() {
        return Collections.unmodifiableList(SUBSCRIBERS);
    }

    public static List<String> firedEvents() {
        return Collections.unmodifiableList(FIRED);
    }

    /**
     * Names of the compiled classes in the mod's folder (the one holding its mods.toml) that carry @Mod or
     * @EventBusSubscriber. The class files are read as bytes first, so only annotated classes are loaded, and the
     * package of the mod's mixin config never is.
     */
    private static List<String> findClasses() {
        List<String> names = new ArrayList<>();
        Path root = MixinLaunch.MOD_ROOT;
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String rel = root.relativize(file).toString().replace('\\', '/');
                if (!rel.endsWith(".class") || rel.startsWith(MIXIN_PACKAGE))
                    continue;
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                if (bytes.contains("Lnet/neoforged/fml/common/Mod;")
                        || bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;"))
                    names.add(rel.substring(0, rel.length() - 6).replace('/', '.'));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot scan the mod's classes", e);
        }
        Collections.sort(names);
        return names;
    }
}
