package se.obvano.lib.communication.tapnet.client.coflex.constant;

/**
 * Why an installation was restarted, as reported in a RESTART_CODE variable.
 */
public enum CoFlexRestartCode
{
	UNKNOWN(0);

	private final int id;

	CoFlexRestartCode(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
