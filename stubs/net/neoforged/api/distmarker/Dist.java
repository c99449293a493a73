// Stand-in for the host class net.neoforged.api.distmarker.Dist: declares only what the mod uses.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
