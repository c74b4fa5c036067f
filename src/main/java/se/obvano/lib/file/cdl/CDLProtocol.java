package se.obvano.lib.file.cdl;

/**
 * The protocol spoken on a bus, written into its com dumps so a reader knows how to decode the traffic.
 */
public enum CDLProtocol
{
	UNDEFINED,
	DART
}
