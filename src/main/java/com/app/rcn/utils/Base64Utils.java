/*
 * Converts between raw bytes, files and Base64 text using two encoders. The Android Base64 class
 * with DEFAULT flags serves encodeToByteArray(byte[]) and the two decode helpers that take bytes
 * or text. The Apache commons-codec encoder serves the other encode and decode overloads. The
 * path-based helpers read a whole file into one buffer and return null after reporting an I/O
 * error, while the File-based ones pass exceptions to the caller. isBase64Encoded checks the shape
 * of a string only, and main with writeByteArraysToFile runs an encode-decode round trip against
 * files in the working directory.
 */
package com.app.rcn.utils;

import android.util.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Pattern;

public class Base64Utils
{
	private Base64Utils()
	{
		/**
		 * Not instantiable
		 */
	}

	public static byte[] encodeToByteArray(byte[] bytes) throws Exception
	{
		// DEFAULT output is broken into lines with newline characters, unlike the single-line
		// output of the commons encoder used by encode(byte[]).
		return Base64.encode(bytes, Base64.DEFAULT);
	}

	public static byte[] decodeByteArray(byte[] bytes) throws Exception
	{
		return Base64.decode(bytes, Base64.DEFAULT);
	}

	public static String encode(byte[] bytes) throws Exception
	{
		// Produces one unbroken, padded line; converting it with the platform charset keeps it
		// intact because the output is ASCII.
		byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
		return new String(encoded);
	}

	public static byte[] decodeString(String str) throws Exception
	{
		return Base64.decode(str, Base64.DEFAULT);
	}

	public static String encode(File file) throws Exception
	{
		return new String(encodeToByteArray(file));
	}

	public static byte[] encodeToByteArray(File file) throws Exception
	{
		byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(file);
		return org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
	}

	public static String decode(File file) throws Exception
	{
		byte[] bytes = org.apache.commons.io.FileUtils.readFileToByteArray(file);
		// The decoded bytes are turned into text with the platform default charset, so non-text
		// file content is not kept byte for byte.
		byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64(bytes);
		return new String(decoded);
	}

	public static String encode(String fname)
	{

		String encodedstring;
		try
		{
			File file = new File(fname);
			FileInputStream fis = new FileInputStream(file);
			// The buffer is sized to the file length and filled by a single read call; the cast to
			// int limits this to files under 2 GB.
			byte[] bytes = new byte[(int) file.length()];
			try
			{
				fis.read(bytes);
			}
			finally
			{
				fis.close();
			}
			byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
			encodedstring = new String(encoded);
			return encodedstring;
		}
		catch (FileNotFoundException e)
		{
			Utils.reportException(e);
		}
		catch (IOException e)
		{
			Utils.reportException(e);
		}
		// Reached only after a reported FileNotFoundException or IOException, so callers must
		// handle null.
		return null;

	}

	public static boolean isBase64Encoded(final String messageWithIv)
	{
		// The whole string must be groups of four alphabet characters, with the last group
		// unpadded or ending in = or ==. So abcd and ab== match, while abc, the empty string and
		// text with characters outside the alphabet do not.
		Pattern sPattern =
				Pattern.compile("^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$");

		if (sPattern.matcher(messageWithIv).find())
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public static String decode(String fname)
	{
		File file;
		String decodedstring;
		try
		{
			file = new File(fname);
			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			try
			{
				fis.read(bytes);
			}
			finally
			{
				fis.close();
			}
			byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64(bytes);
			decodedstring = new String(decoded);
			return decodedstring;
		}
		catch (FileNotFoundException e)
		{
			Utils.reportException(e);
		}
		catch (IOException e)
		{
			Utils.reportException(e);
		}
		return null;

	}

	public static byte[] decodeToBytes(String fname)
	{

		try
		{
			File file = new File(fname);
			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			try
			{
				fis.read(bytes);
			}
			finally
			{
				fis.close();
			}
			// Unlike decode(String), returns the decoded bytes without a String conversion, so
			// binary content keeps its exact bytes.
			return org.apache.commons.codec.binary.Base64.decodeBase64(bytes);

		}
		catch (FileNotFoundException e)
		{
			Utils.reportException(e);
		}
		catch (IOException e)
		{
			Utils.reportException(e);
		}
		return null;

	}

	/**
	 * Encodes browser.png, writes the text to enc.txt, reads it back and decodes it into new.png,
	 * printing lengths and contents along the way.
	 */
	public static void main(String[] args) throws Exception
	{

		String encodedstring;
		File file = new File("browser.png");
		try
		{
			FileInputStream fis = new FileInputStream(file);
			byte[] bytes = new byte[(int) file.length()];
			fis.read(bytes);
			byte[] encoded = org.apache.commons.codec.binary.Base64.encodeBase64(bytes);
			encodedstring = new String(encoded);
			System.out.println("length : " + encodedstring.length());
			System.out.println(encodedstring);

			System.out.println(encodedstring);

			System.out.println(new String(encodedstring.getBytes("iso-8859-1"), "UTF-8"));
			writeByteArraysToFile("enc.txt", encoded);

			file = new File("enc.txt");
			fis = new FileInputStream(file);
			bytes = new byte[(int) file.length()];
			fis.read(bytes);

			byte[] decoded = org.apache.commons.codec.binary.Base64.decodeBase64(bytes);
			String decodedstring = new String(decoded);
			writeByteArraysToFile("new.png", decoded);
			System.out.println("length : " + decodedstring.length());
			System.out.println(decodedstring);

		}
		catch (FileNotFoundException e)
		{
			Utils.reportException(e);
		}
		catch (IOException e)
		{
			Utils.reportException(e);
		}

	}

	public static void writeByteArraysToFile(String fileName, byte[] content) throws IOException
	{
		File file = new File(fileName);
		// Creates the file, or replaces any existing content with the given bytes.
		BufferedOutputStream fop = new BufferedOutputStream(new FileOutputStream(file));

		fop.write(content);
		fop.flush();
		fop.close();

	}

	public static String decodeMessage(String str)
	{
		// Returns its argument unchanged, as encodeMessage does too.
		return str;
	}

	public static String encodeMessage(String str)
	{
		return str;
	}

}
