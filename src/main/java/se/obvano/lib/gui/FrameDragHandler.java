package se.obvano.lib.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

import org.jetbrains.annotations.NotNull;

/**
 * Moves a frame by dragging the mouse on it, for frames without a title bar. Add it to the
 * frame as mouse listener and as mouse motion listener.
 */
public class FrameDragHandler extends MouseAdapter
{
	private final @NotNull JFrame frame;
	private Point pressedAt;

	public FrameDragHandler(final @NotNull JFrame frame)
	{
		this.frame = frame;
	}

	@Override
	public void mousePressed(final MouseEvent e)
	{
		pressedAt = e.getPoint();
	}

	@Override
	public void mouseDragged(final MouseEvent e)
	{
		if (pressedAt != null)
		{
			final Point onScreen = e.getLocationOnScreen();
			frame.setLocation(onScreen.x - pressedAt.x, onScreen.y - pressedAt.y);
		}
	}
}
