package se.obvano.jfs.fns.communication;

/**
 * Which side a fuel point message came from.
 */
public enum MessageSource
{
	FROM_DEVICE,
	TO_DEVICE
}
