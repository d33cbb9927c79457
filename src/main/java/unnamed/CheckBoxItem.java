/*
 * Holds an on/off state as a Value of type 8 and exposes it as integer 1 or 0; setValue ignores
 * any other number.
 */
package unnamed;

public class CheckBoxItem extends Value {
	public boolean checked = false;

	public CheckBoxItem(boolean checked) {
		this.checked = checked;
	}

	public void setValue(int value) {
		if (value == 0)
			this.checked = false;
		else if (value == 1)
			this.checked = true;
	}

	public int getType() {
		return 8;
	}

	public int getIntValue() {
		return checked ? 1 : 0;
	}
}
