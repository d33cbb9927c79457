/*
 * Implements a keypad text-entry widget with multi-tap letters, a movable caret and optional
 * password masking. A digit press puts a candidate letter in pendingText, and pressing the same
 * digit again within a second moves to the next letter. commitPending inserts the letter at the
 * caret once more than a second has passed since the press, or at once when pendingSince is reset
 * to 0. Commits happen only inside processKey, resolveKey and getText, so paint draws the pending
 * letter spliced in at the caret. readFrom builds a field from a widget stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public class TextInputField extends Widget {
	private byte multitapIndex;

	private int[] settings = new int[3]; // 0 - max input length, 1 - input type, 2 - last key pressed
	private long pendingSince;
	private String pendingText = "";

	private StringBuffer text = new StringBuffer("");

	private String maskText = null;

	private String[] caretFrames = { "|", "" };
	private long blinkTime;
	private byte blinkFrame;

	private int caret;
	private long lastKeyTime;
	private String lastKey = "";

	public TextInputField(String text, int maxLength, int mode, int width, int height, int flags) {
		super(width, height, flags, -1);

		this.text = this.text.append(text);
		settings[0] = maxLength;
		setMode(mode);
	}

	public void setMode(int mode) {
		settings[1] = mode;
	}

	/**
	 * Returns the anchor to move focus to, or -1 to keep focus here. Left only leaves from caret 0
	 * and right only from the end of the text, while up and down leave whenever their anchor is
	 * set. Before focus leaves, pendingSince is zeroed so the pending letter commits regardless of
	 * the timer.
	 */
	public int resolveKey(int keyCode) {
		int ret = -1;

		if (keyCode == GameStrings.keyCodeMap[2] && anchorLeft != -1 && caret <= 0) {
			ret = anchorLeft;
		} else if (keyCode == GameStrings.keyCodeMap[3] && anchorRight != -1 && caret >= text.length()) {
			ret = anchorRight;
		} else if (keyCode == GameStrings.keyCodeMap[4] && anchorUp != -1) {
			ret = anchorUp;
		} else if (keyCode == GameStrings.keyCodeMap[5] && anchorDown != -1) {
			ret = anchorDown;
		}

		if (ret != -1) {
			if (!pendingText.equals("")) {
				pendingSince = 0;
				commitPending();
			}
		}

		return ret;
	}

	/**
	 * handleDigitKey runs first on every call and reads digit keys from GameScreen.actionCode.
	 * keyCode then selects delete, confirm or a caret move.
	 */
	public void processKey(int key, int keyCode, int pointerX, int pointerY) {
		handleDigitKey();

		// After a second with no key, the multi-tap cycle restarts, so the next press begins at
		// the key's first letter.
		if (System.currentTimeMillis() - lastKeyTime > 1 * 1000) {
			lastKeyTime = System.currentTimeMillis();
			multitapIndex = 0;
			lastKey = "";
		}

		if (!lastKey.equals("")) {
			blinkFrame = 0;
		}

		String displayText = text.toString();
		
		// Delete drops an uncommitted letter if there is one, and otherwise removes the character
		// before the caret. For example, text "abc" with caret 2 becomes "ac" with caret 1.
		if (keyCode == GameStrings.keyCodeMap[7] || keyCode == GameStrings.keyCodeMap[45]) {
			lastKey = "";
			multitapIndex = 0;
			if (!pendingText.equals("")) {
				pendingText = "";
			} else {
				int length = text.length();
				if (length > 0) {
					StringBuffer newText = null;
					
					// At caret 0 there is nothing before the caret to delete.
					if (caret < 1)
						return;

					if (caret > displayText.length())
						caret = displayText.length();

					newText = GraphicsUtil.appendString(newText, displayText.substring(0, caret - 1));
					
					if (caret != length)
						newText = GraphicsUtil.appendString(newText, displayText.substring(caret, length));

					text = new StringBuffer("");
					text.append(newText.toString());

					caret--;
				}
			}
			if (caret < 0)
				caret = 0;
		} else if ((keyCode == GameStrings.keyCodeMap[6]) && (GameScreen.actionCode != GameStrings.keyCodeMap[14])) {
			
			if (owner != null) {
				owner.onEvent(4, this);
			}

		} else if (keyCode == GameStrings.keyCodeMap[2]) {
			blinkTime = System.currentTimeMillis();
			blinkFrame = 0;
			pendingSince = 0;
			if (caret < 0)
				caret = 0;

			if (caret > displayText.length())
				caret = displayText.length();

			// Committing first moves the caret past the inserted letter. So left from "ab" with
			// pending "c" at the end gives "abc" with caret 2.
			commitPending();
			if (caret > 0)
				caret--;
		} else if (keyCode == GameStrings.keyCodeMap[3]) {
			blinkTime = System.currentTimeMillis();
			blinkFrame = 0;
			pendingSince = 0;
			if (caret < 0)
				caret = 0;

			if (caret > displayText.length())
				caret = displayText.length();

			commitPending();
			// There is no upper clamp here. On a selectable field, paint pulls the caret back to
			// the shown length when it runs past the text.
			caret++;
		}
	}

	/**
	 * Wraps the tap index to 0 once it passes the end of keyString, then returns the single
	 * character at that index.
	 */
	private String currentChar(String keyString) {
		if (multitapIndex >= keyString.length())
			multitapIndex = 0;
		return keyString.substring(multitapIndex, multitapIndex + 1);
	}

	private void handleDigitKey() {
		// At max length, digits are ignored and any pending letter is dropped.
		if (settings[0] <= text.length()) {
			pendingText = "";
			return;
		}
		
		int digit;

		for (digit = 0; digit < 10; digit++) {
			// keyCodeMap[9] to keyCodeMap[18] hold the codes for digits 0 to 9.
			if (GameScreen.actionCode == GameStrings.keyCodeMap[9 + digit]) {
				pressDigit(digit, true);
			}
		}
		// Commits the previous letter only if its second has run out; a letter set by this press
		// stays pending.
		commitPending();
	}

	private void pressDigit(int digit, boolean selected) {
		lastKeyTime = System.currentTimeMillis();
		// Numeric mode appends the digit at the end of the text, not at the caret.
		if (settings[1] == 1) {
			text.append(digit);
			caret++;
		} else {
			if (settings[1] == 2 || settings[1] == 4) {
				// If the letter at the current tap index equals the one last shown, that letter is
				// committed straight away. With a one-character key string the index wraps back to
				// the same character, so each repeat press adds another copy.
				if (lastKey.equals(currentChar(GameStrings.keypadLetters[digit]))) {
					pendingSince = 0;
					pendingText = currentChar(GameStrings.keypadLetters[digit]);
					commitPending();
				}

				// A different digit first commits the previous key's letter and restarts the cycle
				// at the first letter.
				if (settings[2] != digit) {
					settings[2] = digit;
					pendingSince = 0;
					commitPending();
					multitapIndex = 0;
				}

				pendingText = currentChar(GameStrings.keypadLetters[digit]);
				lastKey = pendingText;
				++multitapIndex;
				// Starts the one-second window in which another press of the same digit replaces
				// this letter instead of adding one.
				pendingSince = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Inserts pendingText at the caret and moves the caret past it: text "ac" with caret 1 and
	 * pending "b" gives "abc" with caret 2. Returns true only when a letter was actually
	 * committed.
	 */
	private boolean commitPending() {
		if (System.currentTimeMillis() - pendingSince > 1 * 1000) {
			if (pendingText.equals(""))
				return false;
			
			String displayText = text.toString();
			String toSet;

			if (caret == 0) {
				toSet = new StringBuffer().append(pendingText).append(displayText).toString();
			} else if (caret >= 1 && caret < text.length()) {
				toSet = new StringBuffer().append(displayText.substring(0, caret)).append(pendingText).append(displayText.substring(caret, displayText.length())).toString();
			} else {
				toSet = new StringBuffer().append(displayText).append(pendingText).toString();
			}

			++caret;
			text = new StringBuffer(toSet);
			pendingText = "";
			multitapIndex = 0;
			lastKey = "";
			lastKeyTime = System.currentTimeMillis();
			return true;
		}
		return false;
	}

	public int getMode() {
		return settings[1];
	}

	/**
	 * Maps modes to LCDUI TextField constraints. Mode 0 and any other unlisted mode give 0, which
	 * is the same value as TextField.ANY.
	 */
	public static int modeToFlags(int mode) {
		int flags = 0;

		switch (mode) {
		case 1: {
			flags = TextField.NUMERIC;
			break;
		}

		case 2: {
			flags = TextField.ANY;
			break;
		}

		case 4: {
			flags = TextField.PASSWORD;
			break;
		}
		}

		return flags;
	}

	/**
	 * Appends any pending letter at the end of the text rather than at the caret, clears it, and
	 * leaves the caret where it was.
	 */
	public String getText() {
		text.append(pendingText);
		pendingText = "";
		return text.toString();
	}

	public int getInteger() {
		int textInt = -1;

		// Only an odd mode parses, that is mode 1 (numeric); parseInt throws on text that is not
		// numeric.
		if ((settings[1] & 1) != 0) {
			String intString = text.toString();
			if (intString.compareTo("") != 0) {
				textInt = Integer.parseInt(intString);
			}
		}

		return textInt;
	}

	public void setMaxLength(int length) {
		settings[0] = length;
	}

	public int getMaxLength() {
		return settings[0];
	}

	public void setText(String text) {
		this.text = null;
		// The caret moves to the end of the new text.
		caret = text.length();
		this.text = new StringBuffer("");
		this.text.append(text);
	}

	/**
	 * Returns a run of '*' as long as str, using a cached mask that only grows. With a cache of
	 * "***", length 5 appends two stars and length 2 takes a prefix.
	 */
	private String maskText(String str) {
		if (maskText == null) {
			maskText = "*";
		}

		int maskLength = maskText.length();
		int textLength = str.length();

		if (maskLength > textLength)
			return maskText.substring(0, textLength);
		else if (maskLength < textLength) {
			StringBuffer buffer = GraphicsUtil.appendString(null, maskText);
			for (int i = textLength - maskLength; i > 0; --i) {
				GraphicsUtil.appendString(buffer, "*");
			}
			maskText = buffer.toString();
		}

		return maskText;
	}

	private void updateBlink() {
		// Toggles between the caret frame "|" and the empty frame once at least 100 ms have
		// passed. Only paint advances it.
		if (System.currentTimeMillis() - blinkTime >= 100) {
			blinkTime = System.currentTimeMillis();

			blinkFrame++;

			if (blinkFrame > 1) {
				blinkFrame = 0;
			}
		}
	}

	public void paint(Graphics g) {
		super.paint(g);

		int offset = 0;

		if ((bits & 0x10) != 0) {
			offset = 0;
		} else {
			offset = getOffset(bits);
		}

		int drawY = y - offset;

		// Centres the text line vertically: height 20 and font height 12 give 4.
		int textOffsetY = (height - GameStrings.fontHeight) >> 1;

		String shownText = text.toString();

		if (settings[1] == 4) {
			shownText = maskText(shownText);
		}

		if (isSelectable()) {
			GraphicsUtil.drawBevelBox(g, x, drawY, width, height, 0xffffff, 0, GameStrings.colorPalette[0x01]);

			int caretX = 0;

			// Only the selectable branch shows the pending letter, spliced in where commitPending
			// would put it.
			if (caret == 0) {
				shownText = new StringBuffer().append(pendingText).append(shownText).toString();
			} else if (caret >= 1 && caret < text.length() && !pendingText.equals("")) {
				shownText = new StringBuffer().append(shownText.substring(0, caret)).append(pendingText).append(shownText.substring(caret, shownText.length())).toString();
			} else if (caret >= text.toString().length()) {
				shownText = new StringBuffer().append(shownText).append(pendingText).toString();
			}
			
			// Adds up the widths of the characters before the caret, counting the pending letter,
			// to find the caret's x position.
			for (int i = 0; i < (caret + pendingText.length()); i++) {
				if (shownText.length() > i) {
					caretX += font.charWidth(shownText.charAt(i));
				} else {
					this.caret = shownText.length();
				}
			}

			// A caret beyond the box width is not drawn.
			if (caretX < width) {
				g.drawString(caretFrames[blinkFrame], x + 1 + caretX, drawY + textOffsetY, 0);
			}

			updateBlink();
		} else {
			GraphicsUtil.drawBevelBox(g, x, drawY, width, height, 0xcecbce, 0, GameStrings.colorPalette[0x01]);
		}

		// Clips one pixel past the box, so text longer than the field is cut off at its edge.
		g.setClip(x, drawY, width + 1, height + 1);
		g.setColor(0);
		g.drawString(shownText, x + 2, drawY + textOffsetY, 0);
		GraphicsUtil.resetClip(g);
	}

	public static Widget readFrom(int id, byte type, DataInputStream dis) throws IOException {
		// The stream replaces these defaults in order: a max-length byte, a UTF string that is
		// read and discarded, then a flag byte.
		TextInputField field = new TextInputField("", 10, 0, 0, 0, 0);

		Widget.readFrom(field, id, type, dis);

		field.setMaxLength(dis.readByte()); // input length
		dis.readUTF();
		byte textFlags = dis.readByte();

		// Bit 8 (numeric mode) takes precedence over bit 4 (text mode), and with neither set the
		// mode stays 0. Bit 2 then forces password mode 4 whatever was chosen before.
		if ((textFlags & 8) != 0) { // number
			field.setMode(1);
		} else {
			if ((textFlags & 4) != 0) { // text
				field.setMode(2);
			}
		}

		if ((textFlags & 2) != 0) { // password
			field.setFlag(64, true);
			field.setMode(4);
		}

		if ((textFlags & 1) != 0) {
			field.setFlag(32, true);
		}

		field.afterLoad();

		return field;
	}
}
