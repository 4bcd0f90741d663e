/*
 * Feeds escape sequences and mixed text through one ParseData instance and compares the printer
 * bytes written into the output array. The command helper prefixes ESC | to a single sequence,
 * sizes the output to the input length and drops trailing zeros, so each expectation lists only
 * the bytes that matter. Direct calls to CheckCommandAndGetPrinterCommand and a partial size check
 * cover the rest.
 */
package com.elvomex.jpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParseDataTest {

	private final ParseData parseData = new ParseData();

	/** The printer bytes that parseprocessData makes of one escape sequence alone. */
	private byte[] command(String sequence) {
		String data = "\u001b|" + sequence;
		byte[] output = new byte[data.length()];
		parseData.parseprocessData(data, output, data.length());
		// Trailing zeros are stripped, so a command ending in 0 loses that byte: !bC writes ESC E
		// 0 (seen in the mixed-text test) but is expected here as bytes(0x1b, 'E').
		int n = output.length;
		while (n > 0 && output[n - 1] == 0) {
			n--;
		}
		byte[] result = new byte[n];
		System.arraycopy(output, 0, result, 0, n);
		return result;
	}

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	@Test
	public void cutsAndFeeds() {
		assertArrayEquals(bytes(0x1b, 'i'), command("P"));
		// A bare P and 100P both give ESC i while 50P gives ESC m, so the numeric prefix chooses
		// between the two cut commands.
		assertArrayEquals(bytes(0x1b, 'i'), command("100P"));
		assertArrayEquals(bytes(0x1b, 'm'), command("50P"));
		assertArrayEquals(bytes(0x1d, 'V', 65), command("fP"));
		assertArrayEquals(bytes(0x1d, 'V', 66), command("90fP"));
		assertArrayEquals(bytes(0x1b, 'd', 1), command("lF"));
		assertArrayEquals(bytes(0x1b, 'd', 3), command("3lF"));
		assertArrayEquals(bytes(0x1b, 'J', 20), command("20uF"));
		assertArrayEquals(bytes(0x1b, 'e', 2), command("2rF"));
	}

	@Test
	public void characterStyles() {
		assertArrayEquals(bytes(0x1b, 'E', 1), command("bC"));
		assertArrayEquals(bytes(0x1b, 'E'), command("!bC"));
		assertArrayEquals(bytes(0x1b, '-', 1), command("uC"));
		assertArrayEquals(bytes(0x1b, '-', 2), command("2uC"));
		assertArrayEquals(bytes(0x1b, '-'), command("!uC"));
		assertArrayEquals(bytes(0x1d, 'B', 1), command("rvC"));
		assertArrayEquals(bytes(0x1d, 'B'), command("!rvC"));
		// GS ! size bytes: 2C sets 0x10, 3C sets 0x01 and 4C both, while 1C writes 0, which the
		// trim removes. With h or v the number less one goes to the high or low nibble: 3hC gives
		// (3-1)<<4 = 0x20 and 2vC gives 0x01.
		assertArrayEquals(bytes(0x1d, '!'), command("1C"));
		assertArrayEquals(bytes(0x1d, '!', 0x10), command("2C"));
		assertArrayEquals(bytes(0x1d, '!', 0x01), command("3C"));
		assertArrayEquals(bytes(0x1d, '!', 0x11), command("4C"));
		assertArrayEquals(bytes(0x1d, '!', 0x20), command("3hC"));
		assertArrayEquals(bytes(0x1d, '!', 0x01), command("2vC"));
		assertArrayEquals(bytes(0x1b, 'a', 1), command("cA"));
		assertArrayEquals(bytes(0x1b, 'a', 2), command("rA"));
		assertArrayEquals(bytes(0x1b, '!'), command("N"));
	}

	@Test
	public void sequencesWithoutCommandGiveNoBytes() {
		// Sequences like iC, 1B and 5C are parsed but write no bytes at all.
		assertArrayEquals(bytes(), command("iC"));
		assertArrayEquals(bytes(), command("1B"));
		assertArrayEquals(bytes(), command("5C"));
		// The buffer starts as nines and must come back all zero: the method clears cmd even when
		// it returns 0 and fills nothing.
		byte[] cmd = { 9, 9, 9, 9, 9 };
		assertEquals(0, parseData.CheckCommandAndGetPrinterCommand((byte) 'B', (byte) 0, (byte) 0, 1, false, cmd, 0, 1, 1));
		assertArrayEquals(new byte[5], cmd);
	}

	@Test
	public void textWithSequencesKeepsOrderAndSize() {
		String data = "ab\u001b|bCcd\u001b|!bC\n\u001b|cAx";
		// Two spare bytes beyond the text stay zero. Sequences shrink here: the 4-character ESC|bC
		// becomes the 3 bytes ESC E 1, so 19 characters yield 15 bytes.
		byte[] output = new byte[data.length() + 2];
		parseData.parseprocessData(data, output, data.length());
		byte[] expected = new byte[data.length() + 2];
		byte[] used = bytes('a', 'b', 0x1b, 'E', 1, 'c', 'd', 0x1b, 'E', 0, '\n', 0x1b, 'a', 1, 'x');
		System.arraycopy(used, 0, expected, 0, used.length);
		assertArrayEquals(expected, output);

		// Only the first size characters count.
		byte[] partial = new byte[4];
		parseData.parseprocessData("abcd", partial, 2);
		// A size of 2 stops parsing after "ab", leaving the last two bytes untouched at zero.
		assertArrayEquals(bytes('a', 'b', 0, 0), partial);
	}
}
