// Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    public enum Mode {
        QUADS,
        LINES;
    }
}
