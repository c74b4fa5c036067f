package se.obvano.lib.integrity;

/**
 * The 16-bit checksum kinds.
 */
public enum CheckSum16Type
{
	/** CRC-16 with the polynomial 0x8005 (reflected 0xA001), starting at 0. */
	CRC16,
	/** Fletcher's 16-bit checksum (two sums modulo 255). */
	FLETCHER_16
}
