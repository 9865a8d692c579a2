package com.app.wave.chat.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Turns the Unicode emoji that a keyboard types into the chat's own smiley codes (those that
 * ConnectMEPlus.getSmiledText shows as images), so that every client shows them alike.
 */
public class EmojiMapUtil {

	private static final Map<String, String> EMOJI_TO_CODE = new LinkedHashMap<String, String>();

	static {
		EMOJI_TO_CODE.put("\uD83D\uDE0A", ":)");	// smiling face with smiling eyes
		EMOJI_TO_CODE.put("\uD83D\uDE42", ":)");	// slightly smiling face
		EMOJI_TO_CODE.put("\uD83D\uDE03", ":D");	// smiling face with open mouth
		EMOJI_TO_CODE.put("\uD83D\uDE06", "xD");	// smiling face with tightly closed eyes
		EMOJI_TO_CODE.put("\uD83D\uDE1D", "xP");	// tongue out, tightly closed eyes
		EMOJI_TO_CODE.put("\uD83D\uDE09", ";)");	// winking face
		EMOJI_TO_CODE.put("\uD83D\uDE1B", ":P");	// face with stuck-out tongue
		EMOJI_TO_CODE.put("\uD83D\uDE0B", ":9");	// face savouring food
		EMOJI_TO_CODE.put("\uD83D\uDE0E", "8)");	// smiling face with sunglasses
		EMOJI_TO_CODE.put("\uD83D\uDE0D", "<3");	// smiling face with heart-shaped eyes
		EMOJI_TO_CODE.put("\u2764\uFE0F", "<3");	// heavy black heart, emoji style
		EMOJI_TO_CODE.put("\u2764", "<3");			// heavy black heart
		EMOJI_TO_CODE.put("\uD83D\uDE0C", ":]");	// relieved face
		EMOJI_TO_CODE.put("\uD83D\uDE2E", ":O");	// face with open mouth
		EMOJI_TO_CODE.put("\uD83D\uDE12", ":|");	// unamused face
		EMOJI_TO_CODE.put("\uD83D\uDE41", ":(");	// slightly frowning face
		EMOJI_TO_CODE.put("\u2639\uFE0F", ":(");	// frowning face, emoji style
		EMOJI_TO_CODE.put("\u2639", ":(");			// frowning face
		EMOJI_TO_CODE.put("\uD83D\uDE1E", ":((");	// disappointed face
		EMOJI_TO_CODE.put("\uD83D\uDE22", ":'(");	// crying face
		EMOJI_TO_CODE.put("\uD83D\uDE2D", ":'((");	// loudly crying face
		EMOJI_TO_CODE.put("\uD83D\uDE20", ":@");	// angry face
		EMOJI_TO_CODE.put("\uD83D\uDE21", ">:O");	// pouting face
	}

	/**
	 * The text with each known Unicode emoji replaced by its smiley code; other text is kept.
	 */
	public static String replaceUnicodeEmojis(String text) {
		for (Map.Entry<String, String> entry : EMOJI_TO_CODE.entrySet()) {
			text = text.replace(entry.getKey(), entry.getValue());
		}
		return text;
	}
}
