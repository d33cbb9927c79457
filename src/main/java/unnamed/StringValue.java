/*
 * Holds mutable text as a Value of type 6 whose integer value is always 0.
 */
package unnamed;

public class StringValue extends Value {
	private StringBuffer text;

	public StringValue(String text) {
		this.text = new StringBuffer(text);
	}

	/**
	 * Replaces the buffer with an empty one of capacity maxLength, which drops any existing text.
	 */
	public void setValue(int maxLength) {
		text = new StringBuffer(maxLength);
	}

	public void setText(String text) {
		if (this.text != null) {
			this.text.delete(0, this.text.length());
			this.text.append(text);
		}
	}

	public String getText() {
		if (text != null)
			return text.toString();
		else
			return null;
	}

	public int getType() {
		return 6;
	}

	public int getIntValue() {
		return 0;
	}

	public String toString() {
		return text.toString();
	}
}
