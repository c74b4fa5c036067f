/*
 * Base for one displayable piece of a decoded log row, giving its text and its color.
 */
package se.obvano.jfs.sandbox.ifsflonlogparser;

import java.awt.Color;

import org.jetbrains.annotations.NotNull;

public abstract class LogRowItem {
    @NotNull
    public abstract String getText();

    @NotNull
    public abstract Color getColor();
}
