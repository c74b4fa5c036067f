/*
 * Starts the FP adapter test program through its main and finds its frame by title among the JVM's
 * frames. The frame's look, size, centring and icons are checked on the event dispatch thread.
 * Labels with mouse listeners are collected from the whole component tree and sorted from top to
 * bottom. The lower one is the log toggle, and synthetic clicks on it must widen the frame and
 * show the log panes, then narrow it and hide them again.
 */
package se.obvano.jfs.sandbox.fuelpointadaptertest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The FP adapter test GUI as its start opens it: undecorated, centred, the log toggle widens and
 * narrows it. The close cross ends the JVM, so it is not clicked here.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FPAdapterTestTest
{
	@Test
	void formOpensCentredAndTheLogToggleWidensAndNarrowsIt() throws Exception
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (.ci/run starts Xvfb)");
		// frame() is called right after main returns and throws if no frame with the title is
		// displayable by then.
		FPAdapterTest.main(new String[0]);
		final JFrame frame = frame();
		try
		{
			// Waits in 50 ms steps with no limit of its own; the 20 s class timeout, run on a
			// separate thread, ends a frame that never shows.
			while (!frame.isShowing())
			{
				Thread.sleep(50);
			}
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(frame.isUndecorated());
				assertEquals(176, frame.getWidth());
				final Point centre = GraphicsEnvironment.getLocalGraphicsEnvironment().getCenterPoint();
				// A delta of 1 absorbs the integer halving of odd sizes. For example, a height of
				// 301 gives 150, not 150.5.
				assertEquals(centre.x, frame.getX() + frame.getWidth() / 2, 1);
				assertEquals(centre.y, frame.getY() + frame.getHeight() / 2, 1);
				assertTrue(!frame.getIconImages().isEmpty());
			});
			final List<JLabel> clickable = new ArrayList<>();
			collect(frame.getContentPane(), clickable);
			// Sorting by screen y puts the upper label first, and that first label must carry an
			// icon.
			clickable.sort(Comparator.comparingInt(label -> label.getLocationOnScreen().y));
			assertEquals(2, clickable.size(), "the close cross and the log toggle");
			assertNotNull(clickable.get(0).getIcon());
			final JLabel toggle = clickable.get(1);

			// The first click is expected to widen the frame by 1000 pixels, from 176 to 1176, and
			// to show three text panes. The second click restores 176 with none showing.
			click(toggle);
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(1176, frame.getWidth());
				assertEquals(3, showingTextPanes(frame.getContentPane()));
			});
			click(toggle);
			SwingUtilities.invokeAndWait(() -> {
				assertEquals(176, frame.getWidth());
				assertEquals(0, showingTextPanes(frame.getContentPane()));
			});
		}
		finally
		{
			SwingUtilities.invokeAndWait(frame::dispose);
		}
	}

	/**
	 * isDisplayable skips frames that are already disposed. The first displayable frame with the
	 * title is returned, and an AssertionError is thrown when there is none.
	 */
	private static JFrame frame()
	{
		for (final Frame frame : Frame.getFrames())
		{
			if (frame.isDisplayable() && "FPAdapterTestGUIForm".equals(frame.getTitle()))
			{
				return (JFrame) frame;
			}
		}
		throw new AssertionError("no FPAdapterTestGUIForm frame");
	}

	/** Labels with a mouse listener: the close cross and the log toggle. */
	private static void collect(final Container container, final List<JLabel> labels)
	{
		// Walks the tree depth-first. A JLabel is itself a Container, so labels nested inside
		// labels are found too.
		for (final Component component : container.getComponents())
		{
			if (component instanceof JLabel label && label.getMouseListeners().length > 0)
			{
				labels.add(label);
			}
			if (component instanceof Container inner)
			{
				collect(inner, labels);
			}
		}
	}

	private static int showingTextPanes(final Container container)
	{
		int count = 0;
		for (final Component component : container.getComponents())
		{
			// isShowing is false when the pane or any ancestor is hidden, so the panes of a hidden
			// log panel count as 0.
			if (component instanceof JTextPane && component.isShowing())
			{
				count++;
			}
			else if (component instanceof Container inner)
			{
				count += showingTextPanes(inner);
			}
		}
		return count;
	}

	private static void click(final JLabel label) throws Exception
	{
		// Dispatches a single left click at (8, 8) on the event dispatch thread. The event goes
		// straight to the label's mouse listeners, so no real pointer movement is needed.
		SwingUtilities.invokeAndWait(() -> label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, 8, 8, 1, false, MouseEvent.BUTTON1)));
	}
}
