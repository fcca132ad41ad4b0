package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    default VertexConsumer m_6299_(RenderType type) { return getBuffer(type); }

    /**
     * Records instead of drawing: every batch of a render type that received vertices adds the
     * type's name to {@link #drawn()} (the last 4096 are kept); {@link #vertexCount()} counts all
     * vertices. Ending a batch makes the next vertices of that type a new entry.
     */
    class BufferSource implements MultiBufferSource {
        private static final int KEEP = 4096;
        private final List<String> drawn = new ArrayList<>();
        private final Map<RenderType, Recorder> open = new LinkedHashMap<>();
        private int vertices;
        private long batches;

        @Override
        public synchronized VertexConsumer getBuffer(RenderType type) {
            return open.computeIfAbsent(type, Recorder::new);
        }

        public synchronized void endBatch(RenderType type) { open.remove(type); }

        public synchronized void endBatch() { open.clear(); }

        public synchronized List<String> drawn() { return List.copyOf(drawn); }

        public synchronized int vertexCount() { return vertices; }

        /** How many batches were recorded in all ({@link #drawn()} keeps only the last ones). */
        public synchronized long batches() { return batches; }

        public void m_109912_(RenderType type) { endBatch(type); }
        public void m_109911_() { endBatch(); }

        private final class Recorder implements VertexConsumer {
            private final RenderType type;
            private boolean used;

            Recorder(RenderType type) { this.type = type; }

            @Override public VertexConsumer vertex(double x, double y, double z) { return this; }
            @Override public VertexConsumer color(float r, float g, float b, float a) { return this; }
            @Override public VertexConsumer normal(float x, float y, float z) { return this; }

            @Override
            public void endVertex() {
                synchronized (BufferSource.this) {
                    vertices++;
                    if (used) return;
                    used = true;
                    batches++;
                    drawn.add(type.toString());
                    if (drawn.size() > KEEP) drawn.remove(0);
                }
            }
        }
    }
}
