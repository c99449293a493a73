// Stand-in for the host class net.minecraft.world.InteractionHand: declares only what the mod uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
