package com.adventnet.tools.update.installer;

/**
 * Stand-in for the update manager's console: prints a line for the one who applies the patch.
 */
public class ConsoleOut {

	public static void println(String line) {
		System.out.println(line);
	}
}
