/*
 * Tests DorrevikOpenAPIManager against a local HTTP server on a free port. For each /connect/
 * request, the server answers with the request line, a newline, then the raw body. Each test
 * therefore rebuilds the exact URL and signature it expects and compares them with what was sent.
 * A signature is the hex MD5 of the signed parameters plus "&secret_key=" and the secret. The
 * manager generates call_id itself, so tests read it back from the answer first.
 */
package com.dorrevik.common.ui;

import com.dorrevik.common.to.ServerInfoTO;
import com.dorrevik.stubs.OpenApiServer;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

public class DorrevikOpenAPIManagerTest {
    private static final String SECRET = "s3cret";
    /**
     * rejectsBadTickets shows that a 5-character and a 22-character ticket are both refused, while
     * this 21-character one passes.
     */
    private static final String DJTK = "TK1234567890123456789"; // 21 characters
    /**
     * Started once per class and shared by every test. Port 0 lets the system choose a free port.
     */
    private static HttpServer server;
    private static DorrevikOpenAPIManager manager;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = OpenApiServer.start(0);
        // The host string carries the port actually bound, and 1001 comes back as api_key in every
        // request.
        manager = new DorrevikOpenAPIManager(1001, SECRET, "127.0.0.1:" + server.getAddress().getPort(), 5000);
    }

    @AfterClass
    public static void stopServer() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }

    /**
     * Builds the same lower-case hex as the main MessageDigest wrapper, two digits per byte, so
     * 0x0f gives "0f".
     */
    private static String md5(String text) throws Exception {
        StringBuffer hex = new StringBuffer();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String callId(String answer) {
        Matcher m = Pattern.compile("call_id=(\\d+)").matcher(answer);
        // The whole answer is the failure message, so a missing call_id shows exactly what was
        // sent.
        assertTrue(answer, m.find());
        return m.group(1);
    }

    private static String requestLine(String answer) {
        // Everything before the first newline is the method, a space, then the path and query as
        // received.
        return answer.substring(0, answer.indexOf('\n'));
    }

    /** The echoed form body, decoded. */
    private static Map<String, String> form(String answer) throws Exception {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : answer.substring(answer.indexOf('\n') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
        }
        return form;
    }

    @Test
    public void login() throws Exception {
        String answer = manager.login(7L, "a b", "pwd256");
        String c = callId(answer);
        // The signature covers the password, but the password is not in the query. vc is then the
        // MD5 of the query parameters plus the signature, with no secret. The URL puts vc before
        // sig.
        String sig = md5("api_key=1001&call_id=" + c + "&mid=7&username=a+b&sha256_pwd=pwd256&secret_key=" + SECRET);
        String vc = md5("api_key=1001&call_id=" + c + "&mid=7&username=a+b&sig=" + sig);
        assertEquals("GET /connect/member/login?api_key=1001&call_id=" + c + "&mid=7&username=a+b&vc=" + vc
                + "&sig=" + sig, requestLine(answer));
    }

    @Test
    public void loginForJson() throws Exception {
        // The JSON login has no call_id, and the null mid is signed and sent as "mid=".
        String sig = md5("api_key=1001&mid=&username=alice&sha256_pwd=pwd256&secret_key=" + SECRET);
        String vc = md5("api_key=1001&mid=&username=alice&sig=" + sig);
        assertEquals("GET /connect/json/member/login?api_key=1001&mid=&username=alice&vc=" + vc + "&sig=" + sig,
                requestLine(manager.loginForJson(null, "alice", "pwd256")));
    }

    @Test
    public void getMemberInfoForJson() throws Exception {
        // A null dmbi is signed and sent as an empty value.
        String sig = md5("api_key=1001&djtk=" + DJTK + "&dmbi=&secret_key=" + SECRET);
        assertEquals("GET /connect/json/member/info?api_key=1001&djtk=" + DJTK + "&dmbi=&sig=" + sig,
                requestLine(manager.getMemberInfoForJson(DJTK, null)));
    }

    @Test
    public void registerForJson() throws Exception {
        String answer = manager.registerForJson("alice", "pw", "Al");
        // All three fields are signed, but only api_key and sig travel in the query; the fields go
        // in the POST body.
        String sig = md5("api_key=1001&username=alice&password=pw&nickname=Al&secret_key=" + SECRET);
        assertEquals("POST /connect/json/member/register?api_key=1001&sig=" + sig, requestLine(answer));
        Map<String, String> form = form(answer);
        assertEquals(Arrays.asList("alice", "pw", "Al"),
                Arrays.asList(form.get("username"), form.get("password"), form.get("nickname")));
    }

    @Test
    public void checkUsernameForJson() throws Exception {
        String answer = manager.checkUsernameForJson("alice");
        // Here the signature covers api_key alone, so the username in the body is not signed.
        assertEquals("POST /connect/json/member/checkUsername?api_key=1001&sig=" + md5("api_key=1001&secret_key="
                + SECRET), requestLine(answer));
        assertEquals("alice", form(answer).get("username"));
    }

    @Test
    public void syncMemberInfo() throws Exception {
        String answer = manager.syncMemberInfo("u 1", "Show Name", "pwd256");
        String c = callId(answer);
        // The space in "u 1" is form-encoded as "+" both in the signed string and in the query.
        String params = "api_key=1001&call_id=" + c + "&unique_id=u+1&show_name=Show+Name&sha256_pwd=pwd256";
        assertEquals("GET /connect/member/autosync?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET),
                requestLine(answer));
    }

    @Test
    public void trace() throws Exception {
        String answer = manager.trace(DJTK);
        String params = "api_key=1001&call_id=" + callId(answer) + "&djtk=" + DJTK;
        assertEquals("GET /connect/member/trace?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET),
                requestLine(answer));
    }

    @Test
    public void getTopicListDefaultsPaging() throws Exception {
        // Page number 0 and page size 0 are replaced by 1 and 10, and a null ticket goes out as an
        // empty djtk.
        String answer = manager.getTopicList(0, 0, null);
        String params = "api_key=1001&call_id=" + callId(answer) + "&page_no=1&page_size=10&djtk=";
        assertEquals("GET /connect/forum/list?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET),
                requestLine(answer));
    }

    @Test
    public void getTopicDetail() throws Exception {
        String answer = manager.getTopicDetail(5L, DJTK);
        String params = "api_key=1001&call_id=" + callId(answer) + "&djtk=" + DJTK;
        // The topic id is part of the path ("show-5") and is not signed.
        assertEquals("GET /connect/forum/show-5?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET),
                requestLine(answer));
    }

    @Test
    public void addTopicSignsImgsOnlyWhenGiven() throws Exception {
        // The signed order (call_id, mid, djtk, empty sha256_pwd) differs from the query order
        // (call_id, djtk, mid). A null IP and null image fields leave the body with exactly three
        // fields.
        String answer = manager.addTopic(7L, DJTK, "Title", "Body", null, "Al", null, null);
        String c = callId(answer);
        String sig = md5("api_key=1001&call_id=" + c + "&mid=7&djtk=" + DJTK + "&sha256_pwd=&secret_key=" + SECRET);
        assertEquals("POST /connect/forum/new-topic?api_key=1001&call_id=" + c + "&djtk=" + DJTK + "&mid=7&sig="
                + sig, requestLine(answer));
        Map<String, String> form = form(answer);
        assertEquals(Arrays.asList("Title", "Body", "Al"),
                Arrays.asList(form.get("title"), form.get("content"), form.get("show_name")));
        assertEquals(3, form.size());

        answer = manager.addTopic(7L, DJTK, "Title", "Body", "10.0.0.1", "Al", "1,2", "one,two");
        c = callId(answer);
        // When image ids are given, "&imgs=" and the raw ids are appended after the secret in the
        // signed string.
        sig = md5("api_key=1001&call_id=" + c + "&mid=7&djtk=" + DJTK + "&sha256_pwd=&secret_key=" + SECRET
                + "&imgs=1,2");
        assertTrue(requestLine(answer).endsWith("&sig=" + sig));
        assertEquals("one,two", form(answer).get("imgs_desc"));
    }

    @Test
    public void addReply() throws Exception {
        // A reply uses the same signing as a new topic, with the topic id carried in the path as
        // "reply-5".
        String answer = manager.addReply(5L, 7L, DJTK, "Re", "Body", "10.0.0.1", "Al");
        String c = callId(answer);
        String sig = md5("api_key=1001&call_id=" + c + "&mid=7&djtk=" + DJTK + "&sha256_pwd=&secret_key=" + SECRET);
        assertEquals("POST /connect/forum/reply-5?api_key=1001&call_id=" + c + "&djtk=" + DJTK + "&mid=7&sig="
                + sig, requestLine(answer));
        assertEquals("Body", form(answer).get("content"));
    }

    /**
     * The time limit makes a hung upload fail the test instead of blocking the run.
     */
    @Test(timeout = 10000)
    public void addImage() throws Exception {
        // These are the eight PNG signature bytes plus three more. The type field is expected to
        // be "png", matching the file's extension.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        File file = folder.newFile("pic.png");
        FileOutputStream out = new FileOutputStream(file);
        out.write(png);
        out.close();
        String answer = manager.addImage(7L, DJTK, "a picture", file, null);
        String c = callId(answer);
        String sig = md5("api_key=1001&call_id=" + c + "&mid=7&djtk=" + DJTK + "&sha256_pwd=&secret_key=" + SECRET);
        assertEquals("POST /connect/forum/game-img?api_key=1001&call_id=" + c + "&djtk=" + DJTK + "&mid=7&sig="
                + sig, requestLine(answer));
        Map<String, String> form = form(answer);
        // The image bytes travel Base64-encoded in the form field "bytes".
        assertArrayEquals(png, Base64.getDecoder().decode(form.get("bytes")));
        assertEquals("png", form.get("type"));
        assertEquals("a picture", form.get("name"));
        // an empty file is sent as empty bytes, and the call returns
        assertEquals("", form(manager.addImage(7L, DJTK, "none", folder.newFile("empty.png"), null)).get("bytes"));
    }

    @Test
    public void addNote() throws Exception {
        String answer = manager.addNote("hello");
        // Only api_key and call_id are signed; the note text goes in the body.
        String params = "api_key=1001&call_id=" + callId(answer);
        assertEquals("POST /connect/notice/new-note?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET),
                requestLine(answer));
        assertEquals("hello", form(answer).get("content"));
    }

    @Test
    public void addNoteToAppListSignsAsOwnApp() throws Exception {
        String answer = manager.addNoteToAppList(2002L, "hello");
        String params = "api_key=1001&call_id=" + callId(answer);
        // to_app_id is appended after sig and is left out of the signature, so the request is
        // signed as the calling app.
        assertEquals("POST /connect/notice/new-note?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET)
                + "&to_app_id=2002", requestLine(answer));
        assertEquals("hello", form(answer).get("content"));
    }

    private static ServerInfoTO server(Long id, String name, Integer loadRatio, Integer status) {
        ServerInfoTO server = new ServerInfoTO();
        server.setServerId(id);
        server.setName(name);
        server.setLoadRatio(loadRatio);
        server.setStatus(status);
        return server;
    }

    @Test
    public void sendServerStatus() throws Exception {
        // The first argument appears as the API_KEY attribute of the report. The body is the raw
        // XML, with no form encoding.
        String answer = manager.sendServerStatus(3003L, Arrays.asList(server(1L, "north", 40, 1),
                server(2L, "south", 85, 0)));
        String params = "api_key=1001&call_id=" + callId(answer);
        assertEquals("POST /connect/notice/send-status?" + params + "&sig=" + md5(params + "&secret_key=" + SECRET),
                requestLine(answer));
        // The XML declaration is compared exactly, including its two spaces.
        assertEquals("<?xml version='1.0'  encoding='UTF-8'?><SERVER_STATUS API_KEY='3003'>"
                + "<SERVER><SERVER_ID>1</SERVER_ID><NAME>north</NAME><LOAD_RATIO>40</LOAD_RATIO><STATUS>1</STATUS></SERVER>"
                + "<SERVER><SERVER_ID>2</SERVER_ID><NAME>south</NAME><LOAD_RATIO>85</LOAD_RATIO><STATUS>0</STATUS></SERVER>"
                + "</SERVER_STATUS>", answer.substring(answer.indexOf('\n') + 1));
    }

    @Test
    public void rejectsMissingCredentials() {
        // A null username, or an empty password at registration, is refused before any request is
        // sent.
        assertThrows(IllegalArgumentException.class, () -> manager.login(null, null, "pwd256"));
        assertThrows(IllegalArgumentException.class, () -> manager.registerForJson("alice", "", "Al"));
    }

    @Test
    public void rejectsBadTickets() {
        // Tickets of the wrong length are refused, both shorter and longer than 21 characters.
        assertThrows(IllegalArgumentException.class,
                () -> manager.addTopic(7L, "short", "Title", "Body", null, "Al", null, null));
        assertThrows(IllegalArgumentException.class, () -> manager.trace(DJTK + "0"));
    }

    @Test
    public void rejectsBadImages() throws Exception {
        File big = folder.newFile("big.png");
        FileOutputStream out = new FileOutputStream(big);
        // This file is one byte over 1 MiB and must be refused; a file ending in .txt must be
        // refused too.
        out.write(new byte[1024 * 1024 + 1]);
        out.close();
        assertThrows(IllegalArgumentException.class,
                () -> manager.addImage(7L, DJTK, "text", folder.newFile("a.txt"), null));
        assertThrows(IllegalArgumentException.class, () -> manager.addImage(7L, DJTK, "big", big, null));
    }

    @Test
    public void rejectsNoteOver140() {
        // A 141-character note is refused.
        char[] note = new char[141];
        Arrays.fill(note, 'x');
        assertThrows(IllegalArgumentException.class, () -> manager.addNote(new String(note)));
    }

    @Test
    public void rejectsBadServerStatus() {
        List<ServerInfoTO> none = Collections.emptyList();
        // Each message is checked exactly: for an empty list, for a 24-character name and for a
        // null status.
        assertEquals("server info is null",
                assertThrows(Exception.class, () -> manager.sendServerStatus(3003L, none)).getMessage());
        assertEquals("server name length more than 20", assertThrows(Exception.class, () -> manager
                .sendServerStatus(3003L, Arrays.asList(server(1L, "a-name-over-twenty-chars", 40, 1)))).getMessage());
        assertEquals("server status is null", assertThrows(Exception.class,
                () -> manager.sendServerStatus(3003L, Arrays.asList(server(1L, "north", 40, null)))).getMessage());
    }
}
