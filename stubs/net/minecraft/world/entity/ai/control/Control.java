// Stand-in for the host class net.minecraft.world.entity.ai.control.Control: declares only what the mod uses.
package net.minecraft.world.entity.ai.control;

public interface Control {
}
