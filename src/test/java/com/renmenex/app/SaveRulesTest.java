/*
 * Calls AppUpdatePlugin's static checkSpace and copy directly, without Robolectric, and checks
 * which error code each throws at its limits.
 */
package com.renmenex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.junit.Test;

/** The rules under download's saving: the space check before it and the copy loop. */
public class SaveRulesTest {

    private static final long MB = 1024 * 1024;

    @Test
    public void checkSpaceKeepsAMarginAndSkipsWhatItCannotKnow() throws Exception {
        // With 50 MB as the first argument, 49 MB passes and one byte more throws NO_SPACE, so the
        // line sits exactly 1 MB below; -1 as the second argument or 0 as the first is let through
        // unchecked.
        AppUpdatePlugin.UpdateException e = assertThrows(AppUpdatePlugin.UpdateException.class,
                () -> AppUpdatePlugin.checkSpace(50 * MB, 49 * MB + 1));
        assertEquals("NO_SPACE", e.code);
        AppUpdatePlugin.checkSpace(50 * MB, 49 * MB);
        AppUpdatePlugin.checkSpace(50 * MB, -1);
        AppUpdatePlugin.checkSpace(0, 100 * MB);
    }

    @Test
    public void copyStopsAtTheCapAndTurnsAFailedWriteIntoNoSpace() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Ten bytes against a cap of 9 must throw TOO_BIG with nothing written to out.
        AppUpdatePlugin.UpdateException tooBig = assertThrows(AppUpdatePlugin.UpdateException.class,
                () -> AppUpdatePlugin.copy(new ByteArrayInputStream(new byte[10]), out,
                        MessageDigest.getInstance("SHA-256"), 9, null));
        assertEquals("TOO_BIG", tooBig.code);
        assertEquals(0, out.size());

        OutputStream full = new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        };
        // A cap of 10 admits all ten bytes, so the write itself fails, and its IOException is
        // expected back as NO_SPACE carrying SAVE_FAILED_MESSAGE.
        AppUpdatePlugin.UpdateException noSpace = assertThrows(AppUpdatePlugin.UpdateException.class,
                () -> AppUpdatePlugin.copy(new ByteArrayInputStream(new byte[10]), full,
                        MessageDigest.getInstance("SHA-256"), 10, null));
        assertEquals("NO_SPACE", noSpace.code);
        assertEquals(AppUpdatePlugin.SAVE_FAILED_MESSAGE, noSpace.getMessage());
    }
}
