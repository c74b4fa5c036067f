package se.obvano.jfs.fns;

/**
 * The state of the FNS service, with the id it is reported by.
 */
public enum ServiceStatus
{
	UNKNOWN(0),
	STARTING(1),
	CONFIGURING(2),
	RUNNING(3),
	STOPPING(4),
	STOPPED(5),
	UPDATING(6);

	private final int id;

	ServiceStatus(final int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
