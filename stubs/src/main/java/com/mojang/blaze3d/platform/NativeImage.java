package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** Stand-in for Mojang's NativeImage: a decoded picture (only its size is kept). */
public class NativeImage {
    public final int width;
    public final int height;

    private NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Decodes a PNG (or other readable picture); fails with IOException on anything else. */
    public static NativeImage m_85058_(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null) throw new IOException("Not a readable image");
        return new NativeImage(image.getWidth(), image.getHeight());
    }
}
