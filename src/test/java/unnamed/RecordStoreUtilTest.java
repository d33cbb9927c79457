/*
 * Tests RecordStoreUtil string records and the saved-login list in MicroEmulator's in-memory
 * stores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

public class RecordStoreUtilTest {

    @Test
    public void recordsAreWrittenReplacedReadAndKeptToFive() throws Exception {
        Phone.setUp();
        // Deleting first makes record ids start from an empty store.
        RecordStoreUtil.deleteStore("T_Settings");
        assertNull(RecordStoreUtil.readString("T_Missing", 1));
        RecordStoreUtil.writeString("T_Settings", 3, "ba");
        assertEquals("ba", RecordStoreUtil.readString("T_Settings", 3));
        // Writing id 3 into an empty store also creates blank records before it, which read as
        // null.
        assertNull("blank records fill up to the id", RecordStoreUtil.readString("T_Settings", 1));
        RecordStoreUtil.writeString("T_Settings", 3, "bốn");
        assertEquals("bốn", RecordStoreUtil.readString("T_Settings", 3));

        RecordStoreUtil.deleteStore(GameStrings.loginSRecordName);
        // Six logins, then acc3 saved again with a new password.
        for (int i = 1; i <= 6; i++)
            GraphicsUtil.saveLogin(0, "acc" + i, "pw", "", "");
        GraphicsUtil.saveLogin(0, "acc3", "new", "", "");
        Vector all = RecordStoreUtil.readAllRecords(GameStrings.loginSRecordName);
        // Five entries remain: acc1 is dropped, and acc3 is updated in place rather than added
        // twice.
        assertEquals(5, all.size());
        java.util.TreeSet kept = new java.util.TreeSet();
        for (int i = 0; i < all.size(); i++) {
            String[] fields = (String[]) all.elementAt(i);
            kept.add(fields[1] + (fields[1].equals("acc3") ? "=" + fields[2] : ""));
        }
        assertEquals("[acc2, acc3=new, acc4, acc5, acc6]", kept.toString());
        // The last saved login also fills record 1 of the single-login store.
        assertEquals("0|acc3|new|0|0||test", RecordStoreUtil.readString(GameStrings.loginRecordName, 1));
    }
}
