package notes.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bellatix.android.PtApplication;

import app.core.AppState;
import app.core.Crypto;
import app.model.Note;
import notes.sync.NoteSync.SyncStatus;
import notes.syncserver.SyncServerStandIn;

import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

@RunWith(RobolectricTestRunner.class)
// Conscrypt trusts no store; the JDK's TLS trusts javax.net.ssl.trustStore.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class NoteSyncTest {
    private static final String PW = "pw";
    private static final String[] PATHS = { "/note1", "/sub/note2" };
    private SyncServerStandIn server;
    private SyncStatus status;
    private NoteSync sync;
    private Thread thread;
    private final NoteSync.ResultListener listener = (s, ns) -> {
        status = s;
        sync = ns;
        thread = Thread.currentThread();
    };

    @Before
    public void setUp() throws Exception {
        server = SyncServerStandIn.start(0);
        System.setProperty("javax.net.ssl.trustStore", SyncServerStandIn.keyStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", SyncServerStandIn.PASSWORD);
        AppState.getInstance().setString("syncServer", "https://localhost:" + server.getPort());
        // NoteSync reads the app version through the current activity.
        PtApplication.getApp().setCurrentActivity(Robolectric.buildActivity(Activity.class).get());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SyncStatus await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (status == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        SyncStatus s = status;
        status = null;
        return s;
    }

    private static Note note(String password, String url, String initHash, String content) throws Exception {
        return new Note(password, new JSONObject().put("id", 1).put("url", url).put("initHash", initHash)
                .put("content", content).toString());
    }

    // Undoes Crypto.encryptWithKey: AES/CBC, the key SHA-256 of password + url, the IV first.
    private static String decrypt(String eContent, String url) throws Exception {
        byte[] data = Base64.getDecoder().decode(eContent);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256")
                .digest((PW + url).getBytes("UTF-8")), "AES"), new IvParameterSpec(data, 0, 16));
        return new String(cipher.doFinal(data, 16, data.length - 16), "UTF-8");
    }

    @Test
    public void checkExistsTellsNewFromSaved() throws Exception {
        for (String path : PATHS) {
            NoteSync.checkExists(path, listener);
            assertEquals(SyncStatus.NOT_EXIST, await());
            assertSame(Thread.currentThread(), thread);
            assertNull(sync.getEContent());
            NoteSync.save(note(PW, path, "start", "text of " + path), listener);
            assertEquals(SyncStatus.SUCCESS, await());
            NoteSync.checkExists(path, listener);
            assertEquals(SyncStatus.EXIST, await());
            assertEquals("text of " + path, decrypt(sync.getEContent(), path));
        }
    }

    @Test
    public void checkExistsDisconnectedOnRefusedTokenOrServerDown() throws Exception {
        AppState.getInstance().setString("phcha", "123");
        NoteSync.checkExists(PATHS[0], listener);
        assertEquals(SyncStatus.DISCONNECTED, await());
        server.stop();
        NoteSync.checkExists(PATHS[1], listener);
        assertEquals(SyncStatus.DISCONNECTED, await());
    }

    @Test
    public void saveSucceedsOnMatchingStartHashOnly() throws Exception {
        for (String path : PATHS) {
            NoteSync.save(note(PW, path, "start", "a"), listener);
            assertEquals(SyncStatus.SUCCESS, await());
            NoteSync.save(note(PW, path, Crypto.hashForRound("a", PW, 2), "b"), listener);
            assertEquals(SyncStatus.SUCCESS, await());
            NoteSync.save(note(PW, path, Crypto.hashForRound("a", PW, 2), "c"), listener);
            assertEquals(SyncStatus.MODIFIED_IN_BETWEEN, await());
        }
    }

    @Test
    public void saveRejectsIncompleteNoteAndReportsServerDown() throws Exception {
        assertThrows(IllegalStateException.class, () -> NoteSync.save(note(null, "/n", "h", "a"), listener));
        assertThrows(IllegalStateException.class, () -> NoteSync.save(note(PW, null, "h", "a"), listener));
        assertThrows(IllegalStateException.class, () -> NoteSync.save(note(PW, "/n", null, "a"), listener));
        server.stop();
        NoteSync.save(note(PW, PATHS[0], "start", "a"), listener);
        assertEquals(SyncStatus.DISCONNECTED, await());
    }

    @Test
    public void postSaveLegacyStoresRoundTwoHash() throws Exception {
        for (String path : PATHS) {
            JSONObject response = NoteSync.postSaveLegacy(path, "old " + path, PW, 20);
            assertEquals("success", response.getString("status"));
            NoteSync.save(note(PW, path, Crypto.hashForRound("old " + path, PW, 2), "new"), listener);
            assertEquals(SyncStatus.SUCCESS, await());
        }
        assertThrows(IllegalStateException.class, () -> NoteSync.postSaveLegacy(null, "a", PW, 20));
        assertThrows(IllegalStateException.class, () -> NoteSync.postSaveLegacy(PATHS[0], null, PW, 20));
    }
}
