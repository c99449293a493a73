/*
 * Minimal entity model. Its layer bakes from an empty mesh, setupAnim does nothing, and rendering
 * only hands the root part to the buffer.
 */
package net.lanvirel.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * Vanilla-style model used by the sphere animation entities, which draw it with the invisible
 * texture. Its mesh is the bare root part: the geometry is never seen.
 */
public class ModelSpiderMothEntity<T extends Entity> extends EntityModel<T> {
	/** Registered with createBodyLayer on RegisterLayerDefinitions, baked by the renderers. */
	public static final ModelLayerLocation LAYER_LOCATION = new ModelLayerLocation(ResourceLocation.fromNamespaceAndPath("lanvirel", "model_spider_moth_entity"), "main");
	/**
	 * The baked root; nothing else of the model is kept.
	 */
	private final ModelPart root;

	public ModelSpiderMothEntity(ModelPart root) {
		this.root = root;
	}

	public static LayerDefinition createBodyLayer() {
		// No parts are added to the mesh; 64 by 64 is the texture size the layer declares.
		return LayerDefinition.create(new MeshDefinition(), 64, 64);
	}

	@Override
	public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// The model has no moving parts.
	}

	@Override
	public void renderToBuffer(PoseStack poseStack, VertexConsumer vertexConsumer, int packedLight, int packedOverlay, int color) {
		// Renders whatever the baked root holds, which for this layer is no cubes.
		root.render(poseStack, vertexConsumer, packedLight, packedOverlay, color);
	}
}
