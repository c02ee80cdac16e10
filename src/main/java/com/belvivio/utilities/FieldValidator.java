/*
 * Checks sign-up form fields (email, first and last name, username, password) and scores password
 * strength. Each field has a boolean test and a companion method that builds a user-facing
 * message, returning an empty string when none of its rules fires. passwordStrength adds weighted
 * counts from the public counting helpers below and subtracts penalties for runs and repeats. All
 * members are static and keep no state beyond the constant bounds and weights.
 */
package com.belvivio.utilities;

import android.util.Patterns;

import java.util.regex.Pattern;

public class FieldValidator {

	/**
	 * Inclusive length bounds; the name and username tests accept any length from min through max.
	 */
	private static final int firstname_min = 1, firstname_max = 31;
	private static final int lastname_min = 1, lastname_max = 31;

	private static final int username_min = 4, username_max = 24;

	/**
	 * Password bounds; validPassword accepts 8 through 2047 characters because both of its
	 * comparisons are strict.
	 */
	private static final int account_pass_min = 8, account_pass_max = 2048;
	
	public static boolean validEmail(String email) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        // Returns false for any input MiscUtils.isEmpty accepts; otherwise the platform email
        // pattern must match the whole string.
        return MiscUtils.isEmpty(email) ? false : emailPattern.matcher(email).matches();
    }
	
	public static String getInvalidEmailReason(String email) {
		// Yields "Email required" for an empty string, "Invalid email" when validEmail fails, and
		// "" otherwise.
		return email.isEmpty() ? "Email required" : !validEmail(email) ? "Invalid email" : "";
	}
	
	public static boolean validFirstname(String firstname) {
		// Requires a letter as the first character and a length of 1 to 31; an empty string fails
		// on the length test.
		return (firstname.isEmpty() || Character.isLetter(firstname.charAt(0))) && (firstname.length() >= firstname_min && firstname.length() <= firstname_max);
	}
	
	public static String getInvalidFirstnameReason(String firstname) {
		
		String reason = "";
		
		if (firstname.isEmpty()) {
			reason = "First name required";
			
		} else {
			if (firstname.length() < firstname_min) reason += "First name too short";
			// A message is prefixed with a newline unless the text already ends in one, so any
			// message added here starts with a newline, for example "\nFirst name too long" for a
			// 32-letter name.
			if (firstname.length() > firstname_max) reason += (reason.endsWith("\n") ? "" : "\n") + "First name too long";
			if (!firstname.isEmpty() && !Character.isLetter(firstname.charAt(0))) reason += (reason.endsWith("\n") ? "" : "\n") + "First name must start with a letter";
		}
		
		return reason;
	}
	
	public static boolean validLastname(String lastname) {
		return (lastname.isEmpty() || Character.isLetter(lastname.charAt(0))) && (lastname.length() >= lastname_min && lastname.length() <= lastname_max);
	}
	
	public static String getInvalidLastnameReason(String lastname) {
		
		String reason = "";
		
		if (lastname.isEmpty()) {
			reason = "Last name required";
			
		} else {
			if (lastname.length() < lastname_min) reason += "Last name too short";
			if (lastname.length() > lastname_max) reason += (reason.endsWith("\n") ? "" : "\n") + "Last name too long";
			if (!lastname.isEmpty() && !Character.isLetter(lastname.charAt(0))) reason += (reason.endsWith("\n") ? "" : "\n") + "Last name must start with a letter";
		}
		
		return reason;
	}
	
	public static boolean validUsername(String username) {
		
        // The length test lets an empty string through, but the pattern then rejects it; the
        // pattern needs a leading letter followed by runs of letters or digits, each optionally
        // preceded by one hyphen or underscore, so "ab-c1" passes while "a--b" and "ab_" fail.
        return ((username.isEmpty() || username.length() >= username_min) && username.length() <= username_max)
        		&& Pattern.compile("^[a-zA-Z]{1}([\\-\\_]?[a-zA-Z\\d]+)+$").matcher(username).matches();
	}
	    
	public static String getInvalidUsernameReason(String username) {

		String reason = "";

		if (username.isEmpty()) {
			reason = "Username required";
			
		} else {
			if (username.length() < username_min) reason += "Username too short";
			if (username.length() > username_max) reason += (reason.endsWith("\n") ? "" : "\n") + "Username too long";
			// Each check appends its own message, so one name can collect several: "_a-" gets the
			// too-short, start-with-letter and end-with-special-character messages.
			if (!Pattern.compile("^[a-zA-Z].*$").matcher(username).matches()) reason += (reason.endsWith("\n") ? "" : "\n") + "Username must start with a letter";
			if (!Pattern.compile("^[-_\\w]*$").matcher(username).matches()) reason += (reason.endsWith("\n") ? "" : "\n") + "Username can only contain a-z A-Z 0-9 _ -";
			if (Pattern.compile("^.*[-_]{2}.*$").matcher(username).matches()) reason += (reason.endsWith("\n") ? "" : "\n") + "Username can not contain repeated special characters";
			if (!Pattern.compile("^.*[a-zA-Z0-9]$").matcher(username).matches()) reason += (reason.endsWith("\n") ? "" : "\n") + "Username can not end with a special character";
		}

		return reason;
	}
	
	public static boolean validPassword(String password) {
		return password.length() > account_pass_min - 1 && password.length() < account_pass_max;
	}
	
	public static String getInvalidPasswordReason(String password) {
		
		String reason = "";
		
		if (password.isEmpty()) {
			reason = "Password required";
			
		} else {

			// Unlike the other reason methods, each message here ends with a newline instead of
			// being prefixed by one.
			StringBuilder strBuilder = new StringBuilder();
			if (password.length() < account_pass_min) strBuilder.append("Password too short, must be longer than 7\n");
			if (password.length() > account_pass_max) strBuilder.append("Password too long, must be shorter than 2049\n");
			reason = strBuilder.toString();
		}

		return reason;
	}
	
	private static final String alphabet = "abcdefghijklmnopqrstuvwxyz", alphabet_reverse = "zyxwvutsrqponmlkjihgfedcba",
			ascendingInt = "0123456789", descendingInt = "9876543210";
	private static final double addedUniqueCharacterAddition = 2, addedChararcterAddition = 5, lowercaseComplexityFactor = 1, uppercaseComplexityFactor = 4, numberComplexityFactor = 2,
			symbolComplexityFactor = 6, sequentialCharacterDeduction = 3, sequentialTypeDeduction = 1, repeatingCharacterDeduction = 2, consecutiveLetterDeduction = .5,
			consecutiveSameLetterDeduction = .5;
	
	public static double passwordStrength(String password) {

		// psComplexityMax 13 is the sum of the four class factors 1 + 4 + 2 + 6, so psComplexity /
		// psComplexityMax runs from 0 to 1.
		double score = 0,
				psLower = numberOfLowercase(password), psUpper = numberOfUppercase(password), psNums = numberOfNumbers(password), psSymbols = numberOfSymbols(password),
				psComplexity = 0, psComplexityMax = 13;

		if (psLower > 0) psComplexity += lowercaseComplexityFactor;
		if (psUpper > 0) psComplexity += uppercaseComplexityFactor;
		if (psNums > 0) psComplexity += numberComplexityFactor;
		if (psSymbols > 0) psComplexity += symbolComplexityFactor;
		
		// factor 5 times length of password
		score += numberOfCharacters(password) * addedChararcterAddition;
		final double psUniqueCharacterCount = countUniqueCharacters(password);
		score += psUniqueCharacterCount * addedUniqueCharacterAddition; // extra for unique characters

		// factor for complexity and length
		score += ((psComplexity / psComplexityMax) * addedUniqueCharacterAddition) * numberOfCharacters(password) + psUniqueCharacterCount;

		// factor for deductions of sequential and repeating characters and letters
		score -= numberSequentialCharacters(password) * sequentialCharacterDeduction;
		score -= numberConsecutiveTypes(password) * sequentialTypeDeduction;
		score -= numberRepeatingCharacters(password) * repeatingCharacterDeduction;
		score -= numberConsecutiveLetters(password) * consecutiveLetterDeduction;
		score -= numberConsecutiveSameLetter(password) * consecutiveSameLetterDeduction;

		// For "aB3!": complexity is 13/13, length adds 20, four unique characters add 8, the mixed
		// term adds 1 × 2 × 4 + 4 = 12, and the single lower-to-upper switch costs 0.5, giving
		// 39.5.
		return score;
	}
	
	public static int numberSequentialCharacters(String string) {

		int ret = 0;
		// Lowercasing makes letter runs case-insensitive; the same working copy carries the "|"
		// replacements across all four passes.
		String workCopy = string.toLowerCase();

		if (workCopy.length() > 1) {

			// For each start index the end index walks down from the end of the sequence, so the
			// longest run of at least three is found first; replacing it with "|" keeps its
			// shorter pieces from being counted again.
			for (int i = 0; i < (alphabet.length() - 2); i++) {

				for (int j = alphabet.length(); j > (i + 2); j--) {

					String seq = alphabet.substring(i, j);

					if (workCopy.contains(seq)) {
						
						final double hits = countSubstring(seq, workCopy);
						// Adds the run length minus two per hit: "abcd" found once adds 2, and
						// "abc" adds 1.
						ret += (seq.length() - 1) * hits - hits;
						workCopy = workCopy.replaceAll(seq, "|");
					}
				}
			}

			for (int i = 0; i < (alphabet_reverse.length() - 2); i++) {

				for (int j = alphabet_reverse.length(); j > i + 2; j--) {

					String seq = alphabet_reverse.substring(i, j);

					if (workCopy.contains(seq)) {
						
						final double hits = countSubstring(seq, workCopy);
						ret += (seq.length() - 1) * hits - hits;
						workCopy = workCopy.replaceAll(seq, "|");
					}
				}
			}

			for (int i = 0; i < (ascendingInt.length() - 2); i++) {

				for (int j = ascendingInt.length(); j > i + 2; j--) {

					String seq = ascendingInt.substring(i, j);

					if (workCopy.contains(seq)) {

						final double hits = countSubstring(seq, workCopy);
						ret += (seq.length() - 1) * hits - hits;
						workCopy = workCopy.replaceAll(seq, "|");
					}
				}
			}

			for (int i = 0; i < (descendingInt.length() - 2); i++) {

				for (int j = descendingInt.length(); j > i + 2; j--) {

					String seq = descendingInt.substring(i, j);

					if (workCopy.contains(seq)) {

						final double hits = countSubstring(seq, workCopy);
						ret += (seq.length() - 1) * hits - hits;
						workCopy = workCopy.replaceAll(seq, "|");
					}
				}
			}
		}

		return ret;
	}
	
	public static double numberOfCharacters(String string) {
		return string.length();
	}
	
	public static double numberOfUppercase(String string) {
		
		double ret = 0;
		
		for (int i = 0; i < string.length(); i++) {
			if (Character.isUpperCase(string.charAt(i))) 
				ret++;
		}
		
		return ret;
	}
	
	public static double numberOfSymbols(String string) {
		
		double ret = 0;
		
		for (int i = 0; i < string.length(); i++) {
			// Anything that is not a digit or a cased letter counts, including spaces and letters
			// without case.
			if (!Character.isDigit(string.charAt(i)) && !Character.isUpperCase(string.charAt(i)) && !Character.isLowerCase(string.charAt(i)))
				ret++;
		}

		return ret;
	}
	
	public static double numberOfNumbers(String string) {
		
		double ret = 0;
		
		for (int i = 0; i < string.length(); i++) {
			if (Character.isDigit(string.charAt(i))) ret++;
		}		
		
		return ret;
	}
	
	public static double numberOfLowercase(String string) {
		
		double ret = 0;
		
		for (int i = 0; i < string.length(); i++) {
			if (Character.isLowerCase(string.charAt(i))) ret++;
		}
		
		return ret;
	}
	
	public static double numberRepeatingCharacters(String string) {
		
		char lastChar = 0;
		double ret = 0;
		
		for (int i = 0; i < string.length(); i++) {
			
			final char currentChar = string.charAt(i);
			// Counts each character equal to its predecessor, case-sensitively: "aaB" gives 1.
			if (currentChar == lastChar) ret++;
			lastChar = currentChar;
		}
		
		return ret;
	}
	
	public static double numberConsecutiveTypes(String string) {
		
		double ret = 0;
		
		if (string.length() > 1){
			
			for (int i = 0; i < string.length() - 1; i++) {
				
				// Each neighbouring pair of the same type adds 1; pairs of symbols are not
				// counted.
				if (Character.isLowerCase(string.charAt(i)) && Character.isLowerCase(string.charAt(i + 1))) ret++;
				if (Character.isUpperCase(string.charAt(i)) && Character.isUpperCase(string.charAt(i + 1))) ret++;
				if (Character.isDigit(string.charAt(i)) && Character.isDigit(string.charAt(i + 1))) ret++;
			}
		}
		
		return ret;
	}
	
	public static double numberConsecutiveLetters(String string) {
		
		double ret = 0;
		
		if (string.length() > 1){
			
			for (int i = 0; i < string.length() - 1; i++) {
				
				// Counts each case switch between neighbours: "aBc" gives 2.
				if ((Character.isLowerCase(string.charAt(i)) && Character.isUpperCase(string.charAt(i + 1)))
					|| (Character.isUpperCase(string.charAt(i)) && Character.isLowerCase(string.charAt(i + 1)))) ret++;
			}
		}

		return ret;
	}
	
	public static double numberConsecutiveSameLetter(String string) {
		
		double ret = 0;
		
		if (string.length() > 1) {
			for (int i = 0; i < string.length() - 1; i++) {

				// Compares neighbours case-insensitively, so "aA" counts here but not in
				// numberRepeatingCharacters.
				if (Character.toLowerCase(string.charAt(i)) == Character.toLowerCase(string.charAt(i + 1))) ret++;
			}
		}
		
		return ret;
	}
	
	public static double countUniqueCharacters(final String string) {

		String lowerCaseStr = string.toLowerCase();
		char[] chars = lowerCaseStr.toCharArray();
		double ret = string.length();

		for (int i = 0; i < chars.length; i++) {
			// Subtracts one for each character whose lowercase form already appeared earlier:
			// "Aab" gives 3 - 1 = 2.
			if (i != lowerCaseStr.indexOf(chars[i])) {
				ret--;
			}
		}

		return ret;
	}
	
	public static double countSubstring(final String subStr, final String str) {
		// The removed length divided by the pattern length in int arithmetic gives the number of
		// non-overlapping occurrences: "abcxabc" with "abc" is (7 - 1) / 3 = 2.
		return (str.length() - str.replace(subStr, "").length())/subStr.length();
	}
}
