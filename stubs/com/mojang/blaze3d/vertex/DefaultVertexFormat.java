// Stand-in for the host class com.mojang.blaze3d.vertex.DefaultVertexFormat: declares only what the mod uses.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Empty and interchangeable here; the game's formats list their vertex elements.
     */
    public static final VertexFormat NEW_ENTITY = new VertexFormat();
    public static final VertexFormat PARTICLE = new VertexFormat();
    public static final VertexFormat POSITION_COLOR = new VertexFormat();
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat();
}
