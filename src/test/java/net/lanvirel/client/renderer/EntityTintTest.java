package net.lanvirel.client.renderer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EntityTintTest {
	@Test
	void multipliesEachChannel() {
		assertEquals(0x80FF0000, EntityTint.multiply(0x80FF0000, 0xFFFFFFFF));
		assertEquals(0x40800000, EntityTint.multiply(0x80FF0000, 0x80808080));
		assertEquals(0, EntityTint.multiply(0xFFFFFFFF, 0));
		assertEquals(0xFFFFFFFF, EntityTint.draw);
	}
}
