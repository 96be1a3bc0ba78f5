/*
 * Calls ApiClient directly against the server from StandIn.start(), with no UI. setUp runs before
 * each test and gives it that server and the client from ApiClient.get. Each test checks a
 * Result's ok flag, message and data, and for some calls also what the client stored or what the
 * server serves.
 */
package com.meldavio.ly;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private StandInServer server;
    private ApiClient api;

    @Before public void setUp() throws Exception {
        server = StandIn.start();
        api = ApiClient.get(RuntimeEnvironment.getApplication());
    }

    @Test public void loginKeepsTheSessionAndLogoutDropsIt() {
        assertTrue(api.login("lin", "password1").ok);
        assertTrue(api.isLoggedIn());
        assertEquals(2, api.currentUserId());
        // The session cookie is kept in the ygz_native_session preferences under "cookies", and
        // begins with sid=.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("ygz_native_session", 0).getString("cookies", "").startsWith("sid="));
        assertTrue(api.settings().ok);
        api.logout();
        assertFalse(api.isLoggedIn());
        ApiClient.Result<Models.SettingsState> after = api.settings();
        assertFalse(after.ok);
        // Once logged out, a call that needs a session fails with the server's 请先登录 message.
        assertEquals("请先登录", after.message);
    }

    @Test public void wrongPasswordFailsWithTheServersMessage() {
        ApiClient.Result<?> result = api.login("lin", "not-the-password");
        assertFalse(result.ok);
        assertNull(result.data);
        assertEquals("用户名或密码错误", result.message);
        assertFalse(api.isLoggedIn());
    }

    @Test public void aChangedPasswordIsTheOneThatWorksNext() {
        api.login("lin", "password1");
        assertFalse(api.changePassword("wrong", "password9", "password9").ok);
        assertTrue(api.changePassword("password1", "password9", "password9").ok);
        // The old password stops working once the change succeeds.
        assertFalse(api.login("lin", "password1").ok);
        assertTrue(api.login("lin", "password9").ok);
    }

    @Test public void failedTransportGivesAMessageNotAnException() {
        // With the server stopped, the request fails in transport. The client turns that into a
        // failed Result whose message contains 连接失败.
        server.stop();
        ApiClient.Result<?> result = api.login("lin", "password1");
        assertFalse(result.ok);
        assertTrue(result.message, result.message.contains("连接失败"));
    }

    @Test public void uploadAnswersAUrlServingTheFilesBytes() throws Exception {
        api.login("lin", "password1");
        File file = File.createTempFile("evidence", ".txt");
        // The content mixes non-ASCII text, CRLF and a boundary-like dash line, and it must come
        // back byte for byte.
        byte[] bytes = "鬼火 evidence \r\n--not-a-boundary".getBytes("UTF-8");
        Files.write(file.toPath(), bytes);
        ApiClient.Result<String> result = api.upload(Uri.fromFile(file), "evidence.txt", "text/plain", bytes.length);
        assertTrue(result.message, result.ok);
        // result.data is a URL that serves the uploaded file's bytes.
        try (InputStream input = new URL(result.data).openStream()) {
            assertArrayEquals(bytes, input.readAllBytes());
        }
    }

    @Test public void bindingAnEmailShowsItMaskedInSettings() {
        api.login("qiu", "password2");
        assertTrue(api.sendEmailCode("qiu@mail.example").ok);
        // A wrong code is refused before the mailed code is accepted.
        assertFalse(api.bindEmail("qiu@mail.example", "000000x").ok);
        assertTrue(api.bindEmail("qiu@mail.example", server.mailbox.get("qiu@mail.example")).ok);
        assertEquals("q***@mail.example", api.settings().data.maskedEmail);
    }
}
