/*
 * Keeps a stack of transform matrices; unlike Minecraft's PoseStack, each Pose here holds only the
 * position matrix, with no normal matrix for scale and mulPose to update.
 */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for Mojang's PoseStack: a stack of transform matrices (only what the mod calls). */
public class PoseStack {
    private final Deque<Pose> stack = new ArrayDeque<>();

    public PoseStack() { stack.addLast(new Pose(new Matrix4f())); }

    public void pushPose() { stack.addLast(new Pose(new Matrix4f(last().pose))); }

    public void popPose() {
        if (stack.size() == 1) throw new IllegalStateException("popPose without pushPose");
        stack.removeLast();
    }

    public void translate(double x, double y, double z) { translate((float) x, (float) y, (float) z); }

    public void translate(float x, float y, float z) { last().pose.translate(x, y, z); }

    public void scale(float x, float y, float z) { last().pose.scale(x, y, z); }

    public void mulPose(Quaternionf rotation) { last().pose.rotate(rotation); }

    public Pose last() { return stack.getLast(); }

    public void m_85836_() { pushPose(); }
    public void m_85849_() { popPose(); }
    public void m_252880_(float x, float y, float z) { translate(x, y, z); }
    public void m_85837_(double x, double y, double z) { translate(x, y, z); }
    public void m_85841_(float x, float y, float z) { scale(x, y, z); }
    public void m_252781_(Quaternionf rotation) { mulPose(rotation); }
    public Pose m_85850_() { return last(); }

    public static final class Pose {
        private final Matrix4f pose;

        Pose(Matrix4f pose) { this.pose = pose; }

        public Matrix4f pose() { return pose; }
        public Matrix4f m_252922_() { return pose; }
    }
}
