/*
 * Reads a code, price pole point, segment and price from standard input and prints one message as
 * "$hh" hex bytes, each digit sent as 0x30 plus its value, framed by $02 and $17 and ended by a
 * checksum that XORs every byte after $02 through $17.
 */
package se.obvano.jfs.sandbox.pwm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class PWMMsgMaker
{

	public static void main(final String[] args) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));

		System.out.println("Code (0): ");
		String codeStr = in.readLine();
		System.out.println("Price pole point (1): ");
		String pointStr = in.readLine();
		System.out.println("Segment (1): ");
		String segmentStr = in.readLine();
		System.out.println("Price (1234): ");
		String priceStr = in.readLine();

		// Unparseable or missing input (readLine gives null at end of input, which parseInt
		// rejects) falls back to code 0, point 1, segment 1 and price 1234.
		int code = 0;
		try {
			code = Integer.parseInt(codeStr);
		}catch(final NumberFormatException e) {
			code = 0;
		}

		int segment = 0;
		try {
			segment = Integer.parseInt(segmentStr);
		}catch(final NumberFormatException e) {
			segment = 1;
		}

		int point = 0;
		try {
			point = Integer.parseInt(pointStr);
		}catch(final NumberFormatException e) {
			point = 1;
		}

		int price = 0;
		try {
			price = Integer.parseInt(priceStr);
		}catch(final NumberFormatException e) {
			price = 1234;
		}

		int checksum = 0x30;

		checksum ^= point+0x30;
		checksum ^= code+0x30;
		// A segment above 9 is sent as a leading 0x31 then segment%10, so 12 becomes $31$32.
		if (segment>9) {
			checksum ^= 0x31;
			checksum ^= segment%10 + 0x30;
		}else {
			checksum ^= segment+0x30;
		}

		System.out.println();
		String segHex = (segment>9 ? "$31" : "")+"$3"+(segment%10);
		// Price digits are peeled off by division, so 1234 becomes $31$32$33$34.
		String priceHex = "$3"+(price/1000);
		checksum ^= price/1000+0x30;
		price = price % 1000;
		priceHex += "$3" + (price / 100);
		checksum ^= price/100+0x30;
		price = price % 100;
		priceHex += "$3" + (price / 10);
		checksum ^= price/10+0x30;
		price = price % 10;
		priceHex += "$3" + price;
		checksum ^= price+0x30;

		// With all defaults, the XOR of 30, 31, 30, 31, 31, 32, 33, 34 and 17 is 0x13, printed as
		// $17$13.
		checksum ^= 0x17;
		System.out.print("$02$30$3"+point+"$3"+code+segHex+priceHex+String.format("$17$%02x", checksum));

	}

}
