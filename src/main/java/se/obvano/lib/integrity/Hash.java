/*
 * Computes message digests of byte arrays with java.security.MessageDigest, chosen by standard
 * algorithm name. Each public method passes its algorithm name and a range of the input to one
 * private helper; all but the ranged md5 overload hash the whole array. No state is kept between
 * calls, and a missing algorithm surfaces as an unchecked IllegalStateException.
 */
package se.obvano.lib.integrity;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

/**
 * Message digests of byte arrays.
 */
public final class Hash
{
	private Hash()
	{
	}

	public static @NotNull byte[] md2(final @NotNull byte[] data)
	{
		return digest("MD2", data, 0, data.length);
	}

	public static @NotNull byte[] md5(final @NotNull byte[] data)
	{
		return digest("MD5", data, 0, data.length);
	}

	/**
	 * Hashes only length bytes from offset; MessageDigest.update throws IllegalArgumentException
	 * when that range does not fit inside data.
	 */
	public static @NotNull byte[] md5(final @NotNull byte[] data, final int offset, final int length)
	{
		return digest("MD5", data, offset, length);
	}

	public static @NotNull byte[] sha1(final @NotNull byte[] data)
	{
		return digest("SHA-1", data, 0, data.length);
	}

	public static @NotNull byte[] sha224(final @NotNull byte[] data)
	{
		return digest("SHA-224", data, 0, data.length);
	}

	public static @NotNull byte[] sha256(final @NotNull byte[] data)
	{
		return digest("SHA-256", data, 0, data.length);
	}

	public static @NotNull byte[] sha384(final @NotNull byte[] data)
	{
		return digest("SHA-384", data, 0, data.length);
	}

	public static @NotNull byte[] sha512(final @NotNull byte[] data)
	{
		return digest("SHA-512", data, 0, data.length);
	}

	private static @NotNull byte[] digest(final @NotNull String algorithm, final @NotNull byte[] data, final int offset, final int length)
	{
		try
		{
			// A new MessageDigest on every call, so calls from several threads share no digest
			// state.
			final MessageDigest digest = MessageDigest.getInstance(algorithm);
			digest.update(data, offset, length);
			// The result length depends on the algorithm, for example 16 bytes for MD5 and 32 for
			// SHA-256.
			return digest.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must offer these algorithms.
			throw new IllegalStateException(e);
		}
	}
}
