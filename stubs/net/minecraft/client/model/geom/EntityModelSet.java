// Stand-in for the host class net.minecraft.client.model.geom.EntityModelSet: declares only what the mod uses.
package net.minecraft.client.model.geom;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;

/**
 * The layer definitions models are baked from: the game's own few (slime, cod, player arms) and
 * those registered on RegisterLayerDefinitions.
 */
public class EntityModelSet {
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYERS = new ConcurrentHashMap<>();

    static {
        LAYERS.put(ModelLayers.SLIME, () -> {
            MeshDefinition mesh = new MeshDefinition();
            // The game gives this 8-pixel cube to the outer slime layer; its main layer is a
            // smaller cube with eyes and a mouth.
            mesh.getRoot().addOrReplaceChild("cube", CubeListBuilder.create().texOffs(0, 0).addBox(-4, 16, -4, 8, 8, 8), PartPose.ZERO);
            return LayerDefinition.create(mesh, 64, 32);
        });
        LAYERS.put(ModelLayers.COD, () -> {
            MeshDefinition mesh = new MeshDefinition();
            // One body box; the game's cod layer also has a head, nose, fins and tail.
            mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create().texOffs(0, 0).addBox(-1, -2, 0, 2, 4, 7), PartPose.offset(0, 22, 0));
            return LayerDefinition.create(mesh, 32, 32);
        });
        LAYERS.put(ModelLayers.PLAYER, () -> {
            MeshDefinition mesh = new MeshDefinition();
            PartDefinition root = mesh.getRoot();
            CubeDeformation sleeve = new CubeDeformation(0.25f);
            root.addOrReplaceChild("right_arm", CubeListBuilder.create().texOffs(40, 16).addBox(-3, -2, -2, 4, 12, 4), PartPose.offset(-5, 2, 0));
            root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(32, 48).addBox(-1, -2, -2, 4, 12, 4), PartPose.offset(5, 2, 0));
            root.addOrReplaceChild("right_sleeve", CubeListBuilder.create().texOffs(40, 32).addBox(-3, -2, -2, 4, 12, 4, sleeve), PartPose.offset(-5, 2, 0));
            root.addOrReplaceChild("left_sleeve", CubeListBuilder.create().texOffs(48, 48).addBox(-1, -2, -2, 4, 12, 4, sleeve), PartPose.offset(5, 2, 0));
            return LayerDefinition.create(mesh, 64, 64);
        });
    }

    public static void register(ModelLayerLocation location, Supplier<LayerDefinition> definition) {
        LAYERS.put(location, definition);
    }

    public ModelPart bakeLayer(ModelLayerLocation location) {
        Supplier<LayerDefinition> definition = LAYERS.get(location);
        if (definition == null) throw new IllegalArgumentException("No model for layer " + location);
        return definition.get().bakeRoot();
    }
}
