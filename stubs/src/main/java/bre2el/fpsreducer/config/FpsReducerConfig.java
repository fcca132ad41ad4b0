package bre2el.fpsreducer.config;

/** Stand-in for FPS Reducer's config: its main switch (the launcher draws no frames to slow down). */
public final class FpsReducerConfig {
    /** On by default. */
    public static boolean enabled = true;

    private FpsReducerConfig() {
    }
}
