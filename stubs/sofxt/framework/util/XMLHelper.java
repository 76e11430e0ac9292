// Stand-in for the maker's component framework (outside code that cannot be had): its XML helper.
package sofxt.framework.util;

/**
 * XML helpers of the component framework.
 */
public class XMLHelper {

	/**
	 * Turns a text into a valid XML 1.1 element name: each character that may not stand at its
	 * place is replaced by '_', and an empty text becomes "_".
	 */
	public static String makeXML11Name(String text) {
		if (text == null || text.isEmpty()) {
			return "_";
		}
		StringBuilder name = new StringBuilder(text.length());
		int index = 0;
		while (index < text.length()) {
			int c = text.codePointAt(index);
			boolean valid = index == 0 ? isNameStartChar(c) : isNameChar(c);
			if (valid) {
				name.appendCodePoint(c);
			}
			else {
				name.append('_');
			}
			index += Character.charCount(c);
		}
		return name.toString();
	}


	/** NameStartChar of XML 1.1 (without ':', which would make a prefix). */
	private static boolean isNameStartChar(int c) {
		return c >= 'A' && c <= 'Z' || c == '_' || c >= 'a' && c <= 'z' || c >= 0xC0 && c <= 0xD6 || c >= 0xD8 && c <= 0xF6 || c >= 0xF8 && c <= 0x2FF
				|| c >= 0x370 && c <= 0x37D || c >= 0x37F && c <= 0x1FFF || c >= 0x200C && c <= 0x200D || c >= 0x2070 && c <= 0x218F || c >= 0x2C00 && c <= 0x2FEF
				|| c >= 0x3001 && c <= 0xD7FF || c >= 0xF900 && c <= 0xFDCF || c >= 0xFDF0 && c <= 0xFFFD || c >= 0x10000 && c <= 0xEFFFF;
	}


	/** NameChar of XML 1.1 (without ':'). */
	private static boolean isNameChar(int c) {
		return isNameStartChar(c) || c == '-' || c == '.' || c >= '0' && c <= '9' || c == 0xB7 || c >= 0x300 && c <= 0x36F || c >= 0x203F && c <= 0x2040;
	}
}
