package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Set;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

class GeckoRendererSourcesTest {
	record Bone(String name, List<Bone> children) {
	}

	@Test
	void selectsRequestedBonesAndTheirAncestors() {
		Bone foot = new Bone("foot", List.of());
		Bone leg = new Bone("leg", List.of(foot));
		Bone tail = new Bone("tail", List.of(new Bone("foot", List.of())));
		Bone body = new Bone("body", List.of(leg, new Bone("head", List.of())));
		Set<Bone> selected = GeckoRendererSources.selectedHierarchy(List.of(body, tail), Set.of("leg"), Bone::name, Bone::children);
		assertEquals(2, selected.size());
		assertTrue(selected.contains(body) && selected.contains(leg));
		// Both feet are requested by name, so both chains are kept; the head is pruned.
		assertEquals(5, GeckoRendererSources.selectedHierarchy(List.of(body, tail), Set.of("foot"), Bone::name, Bone::children).size());
		assertNull(GeckoRendererSources.selectedHierarchy(List.of(body), null, Bone::name, Bone::children));
	}

	@Test
	void modelFrameCarriesScaleAndOrigin() {
		PoseStack stack = new PoseStack();
		stack.translate(0, 1, 0);
		stack.scale(2, 2, 2);
		GeckoRendererBoneFrame frame = GeckoRendererSources.modelFrame(stack, new Vec3(10, 0, 0));
		assertEquals(new Vec3(10, 1, 0), frame.origin());
		assertEquals(new Vec3(0, 2, 0), frame.y());
		assertTrue(frame.finite());
		assertTrue(!new GeckoRendererBoneFrame(frame.origin(), frame.x(), new Vec3(0, Double.NaN, 0), frame.z()).finite());
	}
}
