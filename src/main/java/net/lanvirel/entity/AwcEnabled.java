/*
 * Settings an entity hands to the wall-climbing mixins; as written here, geckoAwcActive reports
 * false and geckoUpdateClimbingControls does nothing unless a mixin supplies their bodies.
 */
package net.lanvirel.entity;

/**
 * Settings of an entity that the AWC mixins give advanced wall climbing. The mixins call these every tick and
 * every frame, and geckoClimbingAllowed already at the end of the constructor.
 */
public interface AwcEnabled {
	boolean geckoClimbingAllowed();

	boolean geckoAwcSmooth();

	/** Degrees per second for the visual surface turn. */
	float geckoAwcTurnRate();

	/** True once the climber controls are installed. AwcEntityMixin adds the body that runs. */
	default boolean geckoAwcActive() {
		return false;
	}

	/** Swaps between the climber and the vanilla controls to match geckoClimbingAllowed. AwcEntityMixin adds the body. */
	default void geckoUpdateClimbingControls() {
	}
}
