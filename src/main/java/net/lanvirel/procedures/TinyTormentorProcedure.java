/*
 * Returns a fixed 0.5 and takes no arguments, so it can be called without an entity or world.
 */
package net.lanvirel.procedures;

/**
 * Visual scale of the tormentor stages drawn small: half size. It reads nothing, so every caller
 * gets the same scale.
 */
public class TinyTormentorProcedure {
	public static double execute() {
		return 0.5;
	}
}
