package unnamed;

/**
 * A menu dialog (screen 1): showInput asks for a text that menu code 6 sends, the help text is
 * its title.
 */
public class Dialog {
    public Scene scene;

    public Dialog(Scene scene) {
        this.scene = scene;
    }

    public Dialog setHelpText(String text) {
        if (this.scene != null)
            this.scene.setTitle(text);
        return this;
    }

    /**
     * The answer goes as 1023 [short 443, int 0, string text] (a message to the service). Mode 0
     * is free text (the field's mode 2).
     */
    public static Dialog showInput(String title, int maxLength, int mode, String text, GameScreen2 screen) {
        // The menu answers with its screen's key + 6.
        Scene menu = ScreenManager.showMenu(title, "", screen.key + 6, -1, true, screen, null);
        if (menu != null) {
            // This assumes the menu has field 1003; without it the calls that follow fail.
            TextInputField field = (TextInputField) menu.findWidget(1003);
            field.setMaxLength(maxLength);
            // A mode of 0 or below selects the field's free-text mode 2.
            field.setMode(mode > 0 ? mode : 2);
            field.setText(text);
            menu.setValueAt(2, new Value[] { new IntValue(1023), new ShortItem((short) 443), new IntValue(0),
                    new StringValue("") });
        }
        return new Dialog(menu);
    }
}
