/*
 * Prints a version line, then an index and the current time once per second, sixty times.
 */
package se.obvano.jfs.sandbox.trash;

import java.util.Date;

public final class DateLogger
{
	public static void main(String[] args) throws InterruptedException
	{
		System.out.println("Version 0.001....");
		for (int i = 0; i < 60; i++) {
			System.out.println(i + " - " + new Date());
			Thread.sleep(1000);
		}
	}
}
