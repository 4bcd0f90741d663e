package com.elvomex.jpos;

/**
 * Turns JavaPOS escape sequences (ESC '|', an optional '!', digits, lowercase letters and one
 * uppercase letter) into ESC/POS printer commands.
 */
public class ParseData {

	private static final byte ESC = 0x1b;
	private static final byte GS = 0x1d;

	/**
	 * Writes the first size characters of data into output: a plain character as one byte, an
	 * escape sequence as the bytes of its printer command. The bytes never outnumber the
	 * characters, and the rest of output stays 0.
	 */
	public void parseprocessData(String data, byte[] output, int size) {
		byte[] command = new byte[5];
		int out = 0;
		int i = 0;
		while (i < size) {
			char c = data.charAt(i);
			if (c != ESC || i + 1 >= size || data.charAt(i + 1) != '|') {
				output[out++] = (byte) c;
				i++;
				continue;
			}
			byte upper = 0, lower1 = 0, lower2 = 0;
			boolean disable = false;
			int flag = 0, number = 0;
			i += 2;
			while (i < size && upper == 0) {
				char e = data.charAt(i++);
				if (e == '!') {
					disable = true;
				} else if (e >= '0' && e <= '9') {
					flag = 1;
					number = number * 10 + (e - '0');
				} else if (e >= 'a' && e <= 'z') {
					if (lower1 == 0) {
						lower1 = (byte) e;
					} else {
						lower2 = (byte) e;
					}
				} else if (e >= 'A' && e <= 'Z') {
					upper = (byte) e;
				}
			}
			int count = CheckCommandAndGetPrinterCommand(upper, lower1, lower2, flag, disable, command, 0, flag, number);
			System.arraycopy(command, 0, output, out, count);
			out += count;
		}
	}

	/**
	 * Fills command (5 bytes, unused ones 0) with the printer command of one escape sequence and
	 * returns how many of its bytes mean something; 0 for a sequence with no command. number holds
	 * the digits, and nFlag is 1 when there were digits.
	 */
	public int CheckCommandAndGetPrinterCommand(byte upper, byte lower1, byte lower2, int flag, boolean disable,
			byte[] command, int size, int nFlag, int number) {
		java.util.Arrays.fill(command, (byte) 0);
		int n = (nFlag == 1) ? number : 1;
		String letters = "" + (char) lower1 + (char) lower2 + (char) upper;
		letters = letters.replace("\0", "");
		if (letters.equals("P")) {
			return set(command, ESC, (nFlag == 0 || number == 100) ? 0x69 : 0x6d);
		} else if (letters.equals("fP")) {
			return set(command, GS, 'V', (nFlag == 0 || number == 100) ? 65 : 66, 0);
		} else if (letters.equals("lF")) {
			return set(command, ESC, 'd', n);
		} else if (letters.equals("uF")) {
			return set(command, ESC, 'J', number);
		} else if (letters.equals("rF")) {
			return set(command, ESC, 'e', number);
		} else if (letters.equals("bC")) {
			return set(command, ESC, 'E', disable ? 0 : 1);
		} else if (letters.equals("uC")) {
			return set(command, ESC, '-', disable ? 0 : n);
		} else if (letters.equals("rvC")) {
			return set(command, GS, 'B', disable ? 0 : 1);
		} else if (letters.equals("C") && nFlag == 1 && number >= 1 && number <= 4) {
			int[] sizes = { 0x00, 0x10, 0x01, 0x11 };
			return set(command, GS, '!', sizes[number - 1]);
		} else if (letters.equals("hC")) {
			return set(command, GS, '!', (n - 1) << 4);
		} else if (letters.equals("vC")) {
			return set(command, GS, '!', n - 1);
		} else if (letters.equals("cA")) {
			return set(command, ESC, 'a', 1);
		} else if (letters.equals("rA")) {
			return set(command, ESC, 'a', 2);
		} else if (letters.equals("N")) {
			return set(command, ESC, '!', 0);
		}
		return 0;
	}

	private static int set(byte[] command, int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			command[i] = (byte) bytes[i];
		}
		return bytes.length;
	}
}
