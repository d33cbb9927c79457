package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Sets up MicroEmulator's default phone once (in-memory record stores), as its Headless start does,
 * so that the MIDP classes work inside the tests.
 */
public class Phone {
    private static boolean ready;

    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }
        Headless headless = new Headless();
        // The emulator field is private, so it is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        List params = new ArrayList();
        // In-memory record stores last only as long as this JVM, and they are shared by every test
        // in it.
        params.add("--rms");
        params.add("memory");
        ((Common) field.get(headless)).initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Set only after initParams returns, so a setup that threw is retried by the next call.
        ready = true;
    }
}
