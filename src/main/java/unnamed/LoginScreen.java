package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The logic of screen 2, the login: account field 2001, password field 2002, login button 2003.
 * FIRE on any of them logs in; the last good entry is kept in the login records and prefilled.
 */
public class LoginScreen implements Callback {
    private static LoginScreen instance = new LoginScreen();

    /**
     * Makes this the handler of the login screen and fills in the last account and password.
     */
    public static void attach(Scene scene) {
        // A scene already handled is left alone, so the fields are not refilled over what was
        // typed.
        if (scene == null || scene.handler == instance)
            return;
        scene.handler = instance;
        String last = RecordStoreUtil.readString(GameStrings.loginRecordName, 1);
        if (last != null) {
            // Fields [1] and [2] of the saved record are read as the account and the password.
            String[] fields = GraphicsUtil.split(last, "|");
            ((TextInputField) scene.findWidget(2001)).setText(fields[1]);
            ((TextInputField) scene.findWidget(2002)).setText(fields[2]);
        }
    }

    /**
     * Closes every screen and opens the login screen, unless it is open already.
     */
    public static void open() {
        // Pushed only when no screen 2 is open, so repeated calls do not stack login screens.
        if (ScreenManager.findScreenById(2) == null)
            attach(ScreenManager.pushScreen(2, (byte) 2, new Scene(0, 0, 0, -1)));
    }

    public void onEvent(int action, Widget source) {
        // Only action 4 starts a login.
        if (action != 4)
            return;
        Scene scene = ScreenManager.findScreenById(2);
        String account = ((TextInputField) scene.findWidget(2001)).getText();
        String password = ((TextInputField) scene.findWidget(2002)).getText();
        // The first failing check is the only one reported.
        String error = check(account, password);
        if (error != null) {
            Dispatcher.showToast(error, true);
            return;
        }
        // Saved once the local checks pass, before the server has answered.
        GraphicsUtil.saveLogin(0, account, password, "", "");
        // The session is replaced before the LOGIN command is queued.
        Network.connect();
        ValueTable.getInstance().sendCommand(Network.LOGIN, new StringValue(account), new StringValue(password));
    }

    /**
     * The message for an empty or illegal account or password, or null when both are good.
     */
    public static String check(String account, String password) {
        // The empty test comes first, so the alphanumeric test only sees text.
        if (account.length() == 0)
            return GameStrings.messages[376];
        if (!GraphicsUtil.isAlphanumeric(account))
            return GameStrings.messages[377];
        if (password.length() == 0)
            return GameStrings.messages[378];
        if (!GraphicsUtil.isAlphanumeric(password))
            return GameStrings.messages[379];
        return null;
    }

    /**
     * The login answer: status 0, then [1] byte column, [2] byte row, [3] int sprite id, [4] the map
     * in World's format, and from [5] on the player's row (Castle.items: [2] int id, [4] name, ...).
     * It puts the player on the map and opens the game screen; another status shows the wrong
     * account message.
     */
    public static void enter(short status, ValueTable answer) throws IOException {
        // Any nonzero status counts as a failed login.
        if (status != 0) {
            Dispatcher.showToast(GameStrings.messages[583], true);
            return;
        }
        // The map is loaded before the player is placed, since centerOn and updateEntity act on
        // it.
        World.getInstance().load(Network.toStream(answer.getBytes(4)));
        Castle player = new Castle(answer.getByte(1), answer.getByte(2), (byte) 0, answer.getInt(3), 0, 0, 0,
                answer.getString(9));
        // Every value from index 5 to the end goes into the player's row, in order.
        for (int i = 5; i < answer.values.size(); i++)
            player.items.addElement(answer.values.elementAt(i));
        Resources.player = player;
        Resources.playerName = player.getName();
        World.getInstance().centerOn(player.pixelX, player.pixelY, true);
        World.getInstance().updateEntity(player, false);
        ScreenManager.pushScreen(3, (byte) 2, GameScreen2.getInstance());
    }

    public void onMessage(String title, String text, int type) {
    }

    public void onData(DataInputStream stream) {
    }

    public void onStatus(String message) {
    }
}
