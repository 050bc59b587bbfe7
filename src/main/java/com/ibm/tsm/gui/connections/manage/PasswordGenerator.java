/*
 * Builds passwords of the requested length, each character drawn on its own by one shared
 * SecureRandom from 62 letters and digits.
 */
package com.ibm.tsm.gui.connections.manage;

import java.security.SecureRandom;

/**
 * Makes random passwords.
 */
public class PasswordGenerator {
	private static final String CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	/**
	 * A length of 0 gives an empty string, and a negative one throws from the StringBuilder
	 * constructor.
	 */
	public static String getRandom(int length) {
		StringBuilder password = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			password.append(CHARACTERS.charAt(random.nextInt(CHARACTERS.length())));
		}
		return password.toString();
	}
}
