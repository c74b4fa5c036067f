/*
 * A LogRowItem holding fixed text, always reported in black.
 */
package se.obvano.jfs.sandbox.ifsflonlogparser;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public final class LogRowString extends LogRowItem {
    @NotNull
    private final String text;

    /**
     * The text is stored as given and returned unchanged by getText.
     */
    public LogRowString(@NotNull String text) {
        this.text = text;
    }

    @Override
    @NotNull
    public String getText() {
        return text;
    }

    @Override
    @NotNull
    public Color getColor() {
        return Color.BLACK;
    }
}
