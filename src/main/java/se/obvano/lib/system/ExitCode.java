/*
 * Pairs each way the programs end with a fixed exit code, 0 for a normal end and 1 to 8 for the
 * others.
 */
package se.obvano.lib.system;

/**
 * The exit codes the programs end with.
 */
public enum ExitCode
{
	NORMAL_EXIT(0),
	RESET(1),
	BAD_CONFIGURATION(2),
	BAD_HARDWARE(3),
	INVALID_ARGUMENT(4),
	FORCED_RESET(5),
	HARD_RESET(6),
	ERROR_ALLOCATING_RESOURCE(7),
	OUT_OF_MEMORY(8);

	private final int code;

	ExitCode(final int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}
}
