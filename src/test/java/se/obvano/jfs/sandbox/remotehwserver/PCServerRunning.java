package se.obvano.jfs.sandbox.remotehwserver;

import java.io.IOException;
import java.net.Socket;

import se.obvano.jfs.fns.FNSHardwarePlatform;

/**
 * Test helper: the PCServer on port 33333 that the module tool tests attach to, started in this
 * JVM by the first test that needs it (it then stays for the rest of the run).
 */
public final class PCServerRunning
{
	private PCServerRunning()
	{
	}

	/**
	 * Starts PCServer on a daemon thread unless something listens on 33333, and waits up to 5 s
	 * for it to listen.
	 */
	public static void ensure() throws InterruptedException
	{
		if (listening())
		{
			return;
		}
		final Thread server = new Thread(() ->
		{
			try
			{
				PCServer.main(new String[0]);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 100 && !listening(); i++)
		{
			Thread.sleep(50);
		}
	}

	private static boolean listening()
	{
		try (Socket socket = new Socket("127.0.0.1", FNSHardwarePlatform.REMOTE_HW_PORT))
		{
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}
}
