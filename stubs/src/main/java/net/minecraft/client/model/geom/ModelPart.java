package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Stand-in for Minecraft's ModelPart: a posed part with boxes and named children. */
// Rendering sends each visible box as 24 vertices (6 faces of 4) to the consumer. Offsets and box
// corners are in 1/16 block. The rotations can be set under either name (xRot or f_104203_, ...):
// the one changed since the last use wins, and both are then made equal.
public final class ModelPart {
    private static final int[][] FACES = {{0, 2, 6, 4}, {1, 3, 7, 5}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 1, 3, 2}, {4, 5, 7, 6}};
    private static final float[][] NORMALS = {{-1, 0, 0}, {1, 0, 0}, {0, -1, 0}, {0, 1, 0}, {0, 0, -1}, {0, 0, 1}};
    public float x, y, z;
    public float xRot, yRot, zRot;
    public float f_104203_, f_104204_, f_104205_;
    public boolean f_104207_ = true;
    private final float[] seen = new float[3];
    /** Each box is {minX, minY, minZ, maxX, maxY, maxZ}. */
    private final List<float[]> boxes;
    private final Map<String, ModelPart> children;

    public ModelPart(List<float[]> boxes, Map<String, ModelPart> children) {
        this.boxes = boxes;
        this.children = children;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) throw new NoSuchElementException("Can't find part " + name);
        return part;
    }

    public ModelPart m_171324_(String name) { return getChild(name); }

    public void copyFrom(ModelPart other) {
        other.sync();
        x = other.x;
        y = other.y;
        z = other.z;
        seen[0] = xRot = f_104203_ = other.xRot;
        seen[1] = yRot = f_104204_ = other.yRot;
        seen[2] = zRot = f_104205_ = other.zRot;
    }

    public void m_104299_(PoseStack pose) {
        sync();
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0 || yRot != 0 || zRot != 0) pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, 1f, 1f, 1f, 1f);
    }

    public void m_104301_(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay);
    }

    /** Draws nothing, children included, while the part is hidden. */
    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay,
                       float r, float g, float b, float a) {
        if (!f_104207_) return;
        pose.pushPose();
        m_104299_(pose);
        Matrix4f m = pose.last().pose();
        for (float[] box : boxes) {
            for (int face = 0; face < 6; face++) {
                for (int corner : FACES[face]) {
                    consumer.vertex(m, box[(corner & 1) * 3] / 16f, box[1 + (corner >> 1 & 1) * 3] / 16f,
                                    box[2 + (corner >> 2 & 1) * 3] / 16f)
                            .color(r, g, b, a).normal(NORMALS[face][0], NORMALS[face][1], NORMALS[face][2])
                            .endVertex();
                }
            }
        }
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, r, g, b, a);
        pose.popPose();
    }

    private void sync() {
        xRot = f_104203_ = pick(0, xRot, f_104203_);
        yRot = f_104204_ = pick(1, yRot, f_104204_);
        zRot = f_104205_ = pick(2, zRot, f_104205_);
    }

    private float pick(int i, float readable, float srg) {
        return seen[i] = Float.compare(readable, seen[i]) != 0 ? readable : srg;
    }
}
