// Stand-in for the host class net.minecraft.client.model.geom.builders.CubeListBuilder: declares only what the mod uses.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;

/** Boxes of a part, each with the texture offset current when it was added. */
public class CubeListBuilder {
    private final List<Box> boxes = new ArrayList<>();
    private int texU, texV;

    record Box(int texU, int texV, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        ModelPart.Cube bake(int texWidth, int texHeight) {
            return new ModelPart.Cube(texU, texV, x, y, z, w, h, d, grow.growX(), grow.growY(), grow.growZ(), texWidth, texHeight);
        }
    }

    public static CubeListBuilder create() { return new CubeListBuilder(); }

    public CubeListBuilder texOffs(int u, int v) {
        texU = u;
        texV = v;
        return this;
    }

    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d) { return addBox(x, y, z, w, h, d, CubeDeformation.NONE); }

    /**
     * There is no mirror flag here, unlike the game's builder, so box UVs are never mirrored.
     */
    public CubeListBuilder addBox(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        boxes.add(new Box(texU, texV, x, y, z, w, h, d, grow));
        return this;
    }

    List<Box> boxes() { return boxes; }
}
