package pl.obrodex.ariadna.util;

/**
 * Klasa narzêdziowa do przekszta³cania i odkodowywania stringów.
 */
public class CodingUtil {

	final static char DOT = '.';
	final static int FRACTION_DIGITS_INCLUDING_DOT = 7;
	final static int MAX_LENGTH = 9;

	public static String[] readFields(String str, String delim, int from, int fieldsCount) {
		String[] res = new String[fieldsCount];
		for (int i = 0; i < fieldsCount; i++) {
			int to = str.indexOf(delim, from);
			if (to == -1) {
				res[i] = str.substring(from, str.length());
			} else {
				res[i] = str.substring(from, to);
				// Moving past the delimiter by one assumes delim is a single character.
				from = to + 1;
			}
		}
		return res;
	}

	/**
	 * Returns the delimiter count plus one, so a string with no delimiter still counts as one
	 * field.
	 */
	public static int countFields(String str, String delim, int from) {
		int count = 0;
		for (int i = from, max = str.length(); i < max; i++) {
			int to = str.indexOf(delim, from);
			if (to == -1) {
				break;
			}
			from = (to + 1);
			count++;
		}
		return count + 1; // ostatnie nie ma po sobie separatora rekordu
	}

	/*
	* Metoda konwertuj¹ca szerokoœæ lub d³ugoœæ geograficzn¹ zapisan¹ jako string
	* na integer przez wyeliminowanie kropki i ograniczenie liczby cyfr po kropce
	* @param str - string do konwersji
	* @return liczba twórczo stworzona
	*/
	public static int latLonStringToInt(String str) {
		Logger.debug(str);
		int pos = str.indexOf(DOT);
		if (pos != -1) {
			// Keeps at most six digits after the dot. Extra digits are cut off, not rounded.
			if ((str.length() - pos) > FRACTION_DIGITS_INCLUDING_DOT) {
				str = str.substring(0, pos + FRACTION_DIGITS_INCLUDING_DOT);
			}
			// Pads to exactly six fraction digits, so the result is degrees times 10^6. Example:
			// "52.2297" gives pos 2 and zeros = 7 - 7 + 2 = 2, so it becomes "52.229700" and then
			// 52229700.
			int zeros = FRACTION_DIGITS_INCLUDING_DOT - str.length() + pos;
			StringBuffer sb = new StringBuffer(str);
			while (zeros-- > 0) {
				sb.append('0');
			}
			sb.deleteCharAt(pos);
			str = sb.toString();
		} else {
			// With no dot the value is not scaled. Only the length is capped at MAX_LENGTH
			// characters.
			str = str.substring(0, Math.min(str.length(), MAX_LENGTH));
		}
		int res = 0;
		try {
			res = Integer.parseInt(str);
		} catch (NumberFormatException e) {
			Logger.error("latLonStringToInt", e);
		}
		return res;
	}

	public static String cutTo(String str, String delim) {
		int pos = str.indexOf(delim);
		if (pos != -1)
			str = str.substring(0, pos);
		return str;
	}

	/**
	 * Values of idx above 9 overflow int. Zero or negative idx returns 1.
	 */
	public static int pow10(int idx) {
		int res = 1;
		while(idx-- > 0)
			res *= 10;
		return res;


	}
}
