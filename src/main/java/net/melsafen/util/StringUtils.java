/*
 * Normalizes text by folding Arabic-script presentation-form characters to base letters through a
 * static lookup table, then strips punctuation and one directional mark. The static block fills
 * the shared Hashtable once, when the class loads. decodeString is its only reader: it replaces
 * each char that has an entry and keeps every other char as it is. Many entries map a char to
 * itself, and the ASCII ones among them are then deleted by the punctuation pass.
 */
package net.melsafen.util;

import java.util.Hashtable;

public class StringUtils {
	/**
	 * Key is a char as found in the input, value is the char to emit. Hashtable.put replaces the
	 * value on a repeated key, so repeats inside a group add nothing, and a key put in a later
	 * group takes that group's value.
	 */
	private static Hashtable<Character, Character> chars = new Hashtable<Character, Character>();
	static {
		// The table is written in groups of four puts per target character. Non-identity groups
		// take keys from the Unicode presentation-form ranges and map them to one letter of the
		// basic Arabic block. Identity groups like this one store a char as its own value, so
		// lookup returns the input unchanged.
		chars.put((char) 0x0621, (char) 0x0621);
		chars.put((char) 0x0621, (char) 0x0621);
		chars.put((char) 0x0621, (char) 0x0621);
		chars.put((char) 0x0621, (char) 0x0621);

		// This group has two distinct keys, each listed twice, so it yields two entries that both
		// turn into 0x0622.
		chars.put((char) 0xFE81, (char) 0x0622);
		chars.put((char) 0xFE82, (char) 0x0622);
		chars.put((char) 0xFE82, (char) 0x0622);
		chars.put((char) 0xFE81, (char) 0x0622);

		chars.put((char) 0xFE83, (char) 0x0623);
		chars.put((char) 0xFE84, (char) 0x0623);
		chars.put((char) 0xFE84, (char) 0x0623);
		chars.put((char) 0xFE83, (char) 0x0623);

		chars.put((char) 0xFE85, (char) 0x0624);
		chars.put((char) 0xFE86, (char) 0x0624);
		chars.put((char) 0xFE86, (char) 0x0624);
		chars.put((char) 0xFE85, (char) 0x0624);

		chars.put((char) 0xFE87, (char) 0x0625);
		chars.put((char) 0xFE88, (char) 0x0625);
		chars.put((char) 0xFE88, (char) 0x0625);
		chars.put((char) 0xFE87, (char) 0x0625);

		chars.put((char) 0xFE8B, (char) 0x0626);
		chars.put((char) 0xFE8C, (char) 0x0626);
		chars.put((char) 0xFE8A, (char) 0x0626);
		chars.put((char) 0xFE89, (char) 0x0626);

		chars.put((char) 0xFE8D, (char) 0x0627);
		chars.put((char) 0xFE8E, (char) 0x0627);
		chars.put((char) 0xFE8E, (char) 0x0627);
		chars.put((char) 0xFE8D, (char) 0x0627);

		chars.put((char) 0xFE91, (char) 0x0628);
		chars.put((char) 0xFE92, (char) 0x0628);
		chars.put((char) 0xFE90, (char) 0x0628);
		chars.put((char) 0xFE8F, (char) 0x0628);

		chars.put((char) 0xFE93, (char) 0x0629);
		chars.put((char) 0xFE94, (char) 0x0629);
		chars.put((char) 0xFE94, (char) 0x0629);
		chars.put((char) 0xFE93, (char) 0x0629);

		chars.put((char) 0xFB58, (char) 0x067E);
		chars.put((char) 0xFB59, (char) 0x067E);
		chars.put((char) 0xFB57, (char) 0x067E);
		chars.put((char) 0xFB56, (char) 0x067E);

		chars.put((char) 0xFE97, (char) 0x062A);
		chars.put((char) 0xFE98, (char) 0x062A);
		chars.put((char) 0xFE96, (char) 0x062A);
		chars.put((char) 0xFE95, (char) 0x062A);

		chars.put((char) 0xFE9B, (char) 0x062B);
		chars.put((char) 0xFE9C, (char) 0x062B);
		chars.put((char) 0xFE9A, (char) 0x062B);
		chars.put((char) 0xFE99, (char) 0x062B);

		chars.put((char) 0xFE9F, (char) 0x062C);
		chars.put((char) 0xFEA0, (char) 0x062C);
		chars.put((char) 0xFE9E, (char) 0x062C);
		chars.put((char) 0xFE9D, (char) 0x062C);

		chars.put((char) 0xFB7C, (char) 0x0686);
		chars.put((char) 0xFB7D, (char) 0x0686);
		chars.put((char) 0xFB7B, (char) 0x0686);
		chars.put((char) 0xFB7A, (char) 0x0686);

		chars.put((char) 0xFEA3, (char) 0x062D);
		chars.put((char) 0xFEA4, (char) 0x062D);
		chars.put((char) 0xFEA2, (char) 0x062D);
		chars.put((char) 0xFEA1, (char) 0x062D);

		chars.put((char) 0xFEA7, (char) 0x062E);
		chars.put((char) 0xFEA8, (char) 0x062E);
		chars.put((char) 0xFEA6, (char) 0x062E);
		chars.put((char) 0xFEA5, (char) 0x062E);

		chars.put((char) 0xFEA9, (char) 0x062F);
		chars.put((char) 0xFEAA, (char) 0x062F);
		chars.put((char) 0xFEAA, (char) 0x062F);
		chars.put((char) 0xFEA9, (char) 0x062F);

		chars.put((char) 0xFEAB, (char) 0x0630);
		chars.put((char) 0xFEAC, (char) 0x0630);
		chars.put((char) 0xFEAC, (char) 0x0630);
		chars.put((char) 0xFEAB, (char) 0x0630);

		chars.put((char) 0xFEAD, (char) 0x0631);
		chars.put((char) 0xFEAE, (char) 0x0631);
		chars.put((char) 0xFEAE, (char) 0x0631);
		chars.put((char) 0xFEAD, (char) 0x0631);

		chars.put((char) 0xFEAF, (char) 0x0632);
		chars.put((char) 0xFEB0, (char) 0x0632);
		chars.put((char) 0xFEB0, (char) 0x0632);
		chars.put((char) 0xFEAF, (char) 0x0632);

		chars.put((char) 0xFB8A, (char) 0x0698);
		chars.put((char) 0xFB8B, (char) 0x0698);
		chars.put((char) 0xFB8B, (char) 0x0698);
		chars.put((char) 0xFB8A, (char) 0x0698);

		chars.put((char) 0xFEB3, (char) 0x0633);
		chars.put((char) 0xFEB4, (char) 0x0633);
		chars.put((char) 0xFEB2, (char) 0x0633);
		chars.put((char) 0xFEB1, (char) 0x0633);

		chars.put((char) 0xFEB7, (char) 0x0634);
		chars.put((char) 0xFEB8, (char) 0x0634);
		chars.put((char) 0xFEB6, (char) 0x0634);
		chars.put((char) 0xFEB5, (char) 0x0634);

		chars.put((char) 0xFEBB, (char) 0x0635);
		chars.put((char) 0xFEBC, (char) 0x0635);
		chars.put((char) 0xFEBA, (char) 0x0635);
		chars.put((char) 0xFEB9, (char) 0x0635);

		chars.put((char) 0xFEBF, (char) 0x0636);
		chars.put((char) 0xFEC0, (char) 0x0636);
		chars.put((char) 0xFEBE, (char) 0x0636);
		chars.put((char) 0xFEBD, (char) 0x0636);

		chars.put((char) 0xFEC3, (char) 0x0637);
		chars.put((char) 0xFEC4, (char) 0x0637);
		chars.put((char) 0xFEC2, (char) 0x0637);
		chars.put((char) 0xFEC1, (char) 0x0637);

		chars.put((char) 0xFEC7, (char) 0x0638);
		chars.put((char) 0xFEC8, (char) 0x0638);
		chars.put((char) 0xFEC6, (char) 0x0638);
		chars.put((char) 0xFEC5, (char) 0x0638);

		chars.put((char) 0xFECB, (char) 0x0639);
		chars.put((char) 0xFECC, (char) 0x0639);
		chars.put((char) 0xFECA, (char) 0x0639);
		chars.put((char) 0xFEC9, (char) 0x0639);

		chars.put((char) 0xFECF, (char) 0x063A);
		chars.put((char) 0xFED0, (char) 0x063A);
		chars.put((char) 0xFECE, (char) 0x063A);
		chars.put((char) 0xFECD, (char) 0x063A);

		chars.put((char) 0xFED3, (char) 0x0641);
		chars.put((char) 0xFED4, (char) 0x0641);
		chars.put((char) 0xFED2, (char) 0x0641);
		chars.put((char) 0xFED1, (char) 0x0641);

		chars.put((char) 0xFED7, (char) 0x0642);
		chars.put((char) 0xFED8, (char) 0x0642);
		chars.put((char) 0xFED6, (char) 0x0642);
		chars.put((char) 0xFED5, (char) 0x0642);

		chars.put((char) 0xFEDB, (char) 0x0643);
		chars.put((char) 0xFEDC, (char) 0x0643);
		chars.put((char) 0xFEDA, (char) 0x0643);
		chars.put((char) 0xFED9, (char) 0x0643);

		chars.put((char) 0xFB90, (char) 0x06A9);
		chars.put((char) 0xFB91, (char) 0x06A9);
		chars.put((char) 0xFB8F, (char) 0x06A9);
		chars.put((char) 0xFB8E, (char) 0x06A9);

		chars.put((char) 0xFB94, (char) 0x06AF);
		chars.put((char) 0xFB95, (char) 0x06AF);
		chars.put((char) 0xFB93, (char) 0x06AF);
		chars.put((char) 0xFB92, (char) 0x06AF);

		chars.put((char) 0xFEDF, (char) 0x0644);
		chars.put((char) 0xFEE0, (char) 0x0644);
		chars.put((char) 0xFEDE, (char) 0x0644);
		chars.put((char) 0xFEDD, (char) 0x0644);

		chars.put((char) 0xFEE3, (char) 0x0645);
		chars.put((char) 0xFEE4, (char) 0x0645);
		chars.put((char) 0xFEE2, (char) 0x0645);
		chars.put((char) 0xFEE1, (char) 0x0645);

		chars.put((char) 0xFEE7, (char) 0x0646);
		chars.put((char) 0xFEE8, (char) 0x0646);
		chars.put((char) 0xFEE6, (char) 0x0646);
		chars.put((char) 0xFEE5, (char) 0x0646);

		chars.put((char) 0xFEED, (char) 0x0648);
		chars.put((char) 0xFEEE, (char) 0x0648);
		chars.put((char) 0xFEEE, (char) 0x0648);
		chars.put((char) 0xFEED, (char) 0x0648);

		chars.put((char) 0xFEEB, (char) 0x0647);
		chars.put((char) 0xFEEC, (char) 0x0647);
		chars.put((char) 0xFEEA, (char) 0x0647);
		chars.put((char) 0xFEE9, (char) 0x0647);

		// Keys 0xFEF3 and 0xFEF4 are put here, again in the next group and again in the group
		// after that. The last put wins, so both end mapped to 0x064A. 0xFEF0 and 0xFEEF keep
		// 0x0649, and 0xFBFD and 0xFBFC keep 0x06CC.
		chars.put((char) 0xFEF3, (char) 0x0649);
		chars.put((char) 0xFEF4, (char) 0x0649);
		chars.put((char) 0xFEF0, (char) 0x0649);
		chars.put((char) 0xFEEF, (char) 0x0649);

		chars.put((char) 0xFEF3, (char) 0x06CC);
		chars.put((char) 0xFEF4, (char) 0x06CC);
		chars.put((char) 0xFBFD, (char) 0x06CC);
		chars.put((char) 0xFBFC, (char) 0x06CC);

		chars.put((char) 0xFEF3, (char) 0x064A);
		chars.put((char) 0xFEF4, (char) 0x064A);
		chars.put((char) 0xFEF2, (char) 0x064A);
		chars.put((char) 0xFEF1, (char) 0x064A);

		// The identity groups from here on leave their chars unchanged. The ones in the ASCII
		// range are later removed by the \p{Punct} pass in decodeString, while the non-ASCII ones
		// survive into the result.
		chars.put((char) 0x00A0, (char) 0x00A0);
		chars.put((char) 0x00A0, (char) 0x00A0);
		chars.put((char) 0x00A0, (char) 0x00A0);
		chars.put((char) 0x00A0, (char) 0x00A0);
		
		chars.put((char) 0x060C, (char) 0x060C);
		chars.put((char) 0x060C, (char) 0x060C);
		chars.put((char) 0x060C, (char) 0x060C);
		chars.put((char) 0x060C, (char) 0x060C);

		chars.put((char) 0x0640, (char) 0x0640);
		chars.put((char) 0x0640, (char) 0x0640);
		chars.put((char) 0x0640, (char) 0x0640);
		chars.put((char) 0x0640, (char) 0x0640);

		chars.put((char) 0x061F, (char) 0x061F);
		chars.put((char) 0x061F, (char) 0x061F);
		chars.put((char) 0x061F, (char) 0x061F);
		chars.put((char) 0x061F, (char) 0x061F);

		chars.put((char) 0x0021, (char) 0x0021);
		chars.put((char) 0x0021, (char) 0x0021);
		chars.put((char) 0x0021, (char) 0x0021);
		chars.put((char) 0x0021, (char) 0x0021);

		chars.put((char) 0x0028, (char) 0x0028);
		chars.put((char) 0x0028, (char) 0x0028);
		chars.put((char) 0x0028, (char) 0x0028);
		chars.put((char) 0x0028, (char) 0x0028);

		chars.put((char) 0x0029, (char) 0x0029);
		chars.put((char) 0x0029, (char) 0x0029);
		chars.put((char) 0x0029, (char) 0x0029);
		chars.put((char) 0x0029, (char) 0x0029);

		chars.put((char) 0xFD3F, (char) 0xFD3F);
		chars.put((char) 0xFD3F, (char) 0xFD3F);
		chars.put((char) 0xFD3F, (char) 0xFD3F);
		chars.put((char) 0xFD3F, (char) 0xFD3F);

		chars.put((char) 0xFD3E, (char) 0xFD3E);
		chars.put((char) 0xFD3E, (char) 0xFD3E);
		chars.put((char) 0xFD3E, (char) 0xFD3E);
		chars.put((char) 0xFD3E, (char) 0xFD3E);

		chars.put((char) 0x0022, (char) 0x0022);
		chars.put((char) 0x0022, (char) 0x0022);
		chars.put((char) 0x0022, (char) 0x0022);
		chars.put((char) 0x0022, (char) 0x0022);

		chars.put((char) 0x002E, (char) 0x002E);
		chars.put((char) 0x002E, (char) 0x002E);
		chars.put((char) 0x002E, (char) 0x002E);
		chars.put((char) 0x002E, (char) 0x002E);

		chars.put((char) 0x002F, (char) 0x002F);
		chars.put((char) 0x002F, (char) 0x002F);
		chars.put((char) 0x002F, (char) 0x002F);
		chars.put((char) 0x002F, (char) 0x002F);

		chars.put((char) 0x003A, (char) 0x003A);
		chars.put((char) 0x003A, (char) 0x003A);
		chars.put((char) 0x003A, (char) 0x003A);
		chars.put((char) 0x003A, (char) 0x003A);

		chars.put((char) 0x0022, (char) 0x0022);
		chars.put((char) 0x0022, (char) 0x0022);
		chars.put((char) 0x0022, (char) 0x0022);
		chars.put((char) 0x0022, (char) 0x0022);

		chars.put((char) 0x00AB, (char) 0x00AB);
		chars.put((char) 0x00AB, (char) 0x00AB);
		chars.put((char) 0x00AB, (char) 0x00AB);
		chars.put((char) 0x00AB, (char) 0x00AB);

		chars.put((char) 0x00BB, (char) 0x00BB);
		chars.put((char) 0x00BB, (char) 0x00BB);
		chars.put((char) 0x00BB, (char) 0x00BB);
		chars.put((char) 0x00BB, (char) 0x00BB);

		chars.put((char) 0x200C, (char) 0x200C);
		chars.put((char) 0x200C, (char) 0x200C);
		chars.put((char) 0x200C, (char) 0x200C);
		chars.put((char) 0x200C, (char) 0x200C);

		// These two further keys fold to 0x06CC; their keys differ from all earlier ones, so their
		// place after the identity groups does not change any entry.
		chars.put((char) 0xFBFF, (char) 0x06CC);
		chars.put((char) 0xFBFE, (char) 0x06CC);
	}

	/**
	 * Builds the result in two stages: substitution through the table, one char in and one char
	 * out, and then deletion of punctuation, U+200F and '='. A null s throws NullPointerException
	 * at toCharArray. Example: a presentation-form char followed by '!' becomes its base letter
	 * plus '!', and the punctuation pass then deletes the '!'.
	 */
	public static String decodeString(String s) {
		StringBuffer ret = new StringBuffer();

		char[] line = s.toCharArray();
		for (int j = 0; j < line.length; j++) {
			// A missing key returns null from get, and the original char is appended instead.
			ret.append((chars.get(line[j]) != null) ? chars.get(line[j])
					: line[j]);
		}
		// At this point the string has the same length as the input, since every char maps to
		// exactly one char.
		s = ret.toString();
		// Without the UNICODE_CHARACTER_CLASS flag, \p{Punct} matches only ASCII punctuation, so
		// non-ASCII punctuation left by the table stays in the string.
		s = s.replaceAll("[\\p{Punct}]+", "");
		// U+200F has no table entry, so it passes through substitution and is removed only here.
		s = s.replaceAll("\u200f", ""); // right-to-left mark
		s = s.replaceAll("=", "");
		return s;
	}
}
