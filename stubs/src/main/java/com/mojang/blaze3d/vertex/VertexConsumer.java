package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/** Stand-in for Mojang's VertexConsumer: takes vertices (only what the mod calls). */
public interface VertexConsumer {
    VertexConsumer vertex(double x, double y, double z);

    VertexConsumer color(float r, float g, float b, float a);

    VertexConsumer normal(float x, float y, float z);

    void endVertex();

    default VertexConsumer vertex(Matrix4f matrix, float x, float y, float z) {
        Vector4f v = matrix.transform(new Vector4f(x, y, z, 1f));
        return vertex(v.x(), v.y(), v.z());
    }

    default VertexConsumer m_252986_(Matrix4f matrix, float x, float y, float z) { return vertex(matrix, x, y, z); }
    default VertexConsumer m_85950_(float r, float g, float b, float a) { return color(r, g, b, a); }
    default VertexConsumer m_5601_(float x, float y, float z) { return normal(x, y, z); }
    default void m_5752_() { endVertex(); }
}
