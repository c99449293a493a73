// Stand-in for the host class com.mojang.blaze3d.vertex.VertexFormat: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }

    public enum Mode {
        LINES, TRIANGLES, QUADS;
    }
}
