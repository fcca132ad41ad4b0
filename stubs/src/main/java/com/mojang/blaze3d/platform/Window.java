package com.mojang.blaze3d.platform;

/** Stand-in for Mojang's Window: a fixed 1280 x 720 window at GUI scale 2 (640 x 360 scaled). */
public class Window {
    public static final int GUI_SCALE = 2;
    public static final int WIDTH = 1280;
    public static final int HEIGHT = 720;

    public int m_85445_() {
        return WIDTH / GUI_SCALE;
    }

    public int getGuiScaledWidth() {
        return m_85445_();
    }

    public int m_85446_() {
        return HEIGHT / GUI_SCALE;
    }
}
