package net.lanvirel.entity;

/** Supplies the bones each named animation controller may drive. */
public interface ControllerBoneMaskAccess {
	/** Bone names separated by commas, semicolons or line breaks; blank for no restriction. */
	String controllerBoneMask(String controllerName);

	/** Whether the descendants of the listed bones are included. */
	boolean controllerBoneMaskChildren(String controllerName);
}
