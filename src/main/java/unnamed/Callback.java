/*
 * Lets widgets report actions, and lets the socket session pass on received frame bodies and
 * status text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public interface Callback {
    void onEvent(int action, Widget source);

    void onMessage(String title, String text, int type);

    void onData(DataInputStream stream) throws IOException;

    void onStatus(String message);
}
