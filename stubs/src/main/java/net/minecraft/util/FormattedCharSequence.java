package net.minecraft.util;

/** Stand-in for Minecraft's FormattedCharSequence: one laid-out line of plain text. */
public interface FormattedCharSequence {
    FormattedCharSequence f_13691_ = () -> "";

    String text();
}
