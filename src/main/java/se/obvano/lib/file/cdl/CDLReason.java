package se.obvano.lib.file.cdl;

/**
 * Why a com dump was written.
 */
public enum CDLReason
{
	/** A filling ended with zero volume. */
	ZERO_FILL,
	/** The other end did not answer in time. */
	TIMEOUT
}
