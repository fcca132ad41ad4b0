package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's LevelRenderer: only the static helpers the mod calls. */
public class LevelRenderer {
    /** Packed light with block and sky light at 15: there is no light engine here. */
    private static final int FULL_BRIGHT = 15 << 20 | 15 << 4;

    /** Sends the 12 edges of the box as 24 line vertices to the consumer. */
    public static void renderLineBox(PoseStack pose, VertexConsumer consumer, double minX, double minY,
                                     double minZ, double maxX, double maxY, double maxZ,
                                     float r, float g, float b, float a) {
        Matrix4f m = pose.last().pose();
        float[][] c = {{(float) minX, (float) maxX}, {(float) minY, (float) maxY}, {(float) minZ, (float) maxZ}};
        for (int corner = 0; corner < 8; corner++) {
            for (int axis = 0; axis < 3; axis++) {
                if ((corner >> axis & 1) != 0) continue;
                int other = corner | 1 << axis;
                float nx = axis == 0 ? 1 : 0, ny = axis == 1 ? 1 : 0, nz = axis == 2 ? 1 : 0;
                for (int end : new int[] {corner, other}) {
                    consumer.vertex(m, c[0][end & 1], c[1][end >> 1 & 1], c[2][end >> 2 & 1])
                            .color(r, g, b, a).normal(nx, ny, nz).endVertex();
                }
            }
        }
    }

    public static void m_109608_(PoseStack pose, VertexConsumer consumer, double minX, double minY,
                                 double minZ, double maxX, double maxY, double maxZ,
                                 float r, float g, float b, float a) {
        renderLineBox(pose, consumer, minX, minY, minZ, maxX, maxY, maxZ, r, g, b, a);
    }

    public static int getLightColor(Level level, BlockPos pos) { return FULL_BRIGHT; }
}
