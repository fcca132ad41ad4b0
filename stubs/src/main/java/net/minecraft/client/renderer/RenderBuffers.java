package net.minecraft.client.renderer;

/** Stand-in for Minecraft's RenderBuffers: holds the client's one recording buffer source. */
public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }

    public MultiBufferSource.BufferSource m_110104_() { return bufferSource; }
}
