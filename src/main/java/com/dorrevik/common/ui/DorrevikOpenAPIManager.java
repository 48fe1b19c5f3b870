/*
 * Sends signed HTTP calls to a remote service at hostName and returns whatever string HttpUtil
 * gives back from each GET or POST. Every public call builds a key=value string that starts with
 * api_key (appId) and usually call_id (the current time in milliseconds), adds the call's own
 * values, and ends with secret_key. It hashes that string with the shared static MD5 digest and
 * sends the result as sig in the URL query, so the secret key itself never appears in a URL or
 * form field. The connection fields are set once in the constructor and read by every call. The
 * list overload of sendServerStatus validates its servers, builds an XML document and hands it to
 * the string overload.
 */
package com.dorrevik.common.ui;

import com.dorrevik.common.crypto.Base64;
import com.dorrevik.common.crypto.MessageDigest;
import com.dorrevik.common.to.ServerInfoTO;
import com.dorrevik.common.util.HttpUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance holds a single application's credentials and host, and every call it makes is
 * signed with them.
 */
public class DorrevikOpenAPIManager {
    private String  hostName;
    /**
     * Sent as api_key and always the first pair in each signed string.
     */
    private int     appId;
    /**
     * Always appended as the last pair of a signed string, and never placed in a URL or in POST
     * parameters.
     */
    private String  secretKey;
    private HttpUtil httpUtil;
    /**
     * The timeout is passed unchanged to HttpUtil.setTimeout; its unit is whatever HttpUtil uses.
     */
    public DorrevikOpenAPIManager(int appId, String secretKey, String hostName, int httpTimeoutMills){
        this.hostName = hostName;
        this.appId = appId;
        this.secretKey = secretKey;
        this.httpUtil = new HttpUtil();
        this.httpUtil.setTimeout(httpTimeoutMills);
    }
    
    /**
     * These digests are static, so all instances share them; if the algorithm lookup fails the
     * helper returns null, and a later getDigest call on a null field throws NullPointerException.
     */
    protected static final MessageDigest md5    = getMd5MessageDigest();
    protected static final MessageDigest sha256 = getSHA256MessageDigest();
    /**
     * Prints the stack trace and returns null when "MD5" is not available.
     */
    private static MessageDigest getMd5MessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Prints the stack trace and returns null when "SHA-256" is not available.
     */
    private static MessageDigest getSHA256MessageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The username is URL-encoded before signing, so sig covers exactly the text that appears in
     * the URL. sha256Pwd enters only the sig input and is never sent. Example with appId 7,
     * call_id 1000, mid 42 and username "a b": the signed string is
     * "api_key=7&call_id=1000&mid=42&username=a+b&sha256_pwd=<pwd>&secret_key=<key>".
     */
    public String login(Long mid, String username, String sha256Pwd) throws MalformedURLException,IOException {
        // At least one identifier is required; both may be given, and a missing one becomes an
        // empty value.
        if(mid == null && username == null){
            throw new IllegalArgumentException("mid & username all null");
        }
        // The one timestamp feeds sig, vc and the URL, so all three match.
        long currentMill = System.currentTimeMillis();
        String midStr = mid == null ? "" : mid.toString();
        String usernameStr = username == null ? "" : username;
        usernameStr = URLEncoder.encode(usernameStr,"utf-8");
        
        String sig = md5.getDigest(String.format(
                "api_key=%s&call_id=%s&mid=%s&username=%s&sha256_pwd=%s&secret_key=%s", appId, currentMill, midStr,
                usernameStr, sha256Pwd, secretKey));
        
        // vc digests the same public values plus sig, without the password or the secret key.
        String vc = md5.getDigest(String.format("api_key=%s&call_id=%s&mid=%s&username=%s&sig=%s", appId, currentMill,
                midStr, usernameStr, sig));

        String url = String.format(
                "http://%s/connect/member/login?api_key=%s&call_id=%s&mid=%s&username=%s&vc=%s&sig=%s", hostName, appId, currentMill,
                midStr, usernameStr, vc, sig);
        return httpUtil.get(url);
    }
    
    /**
     * Works like login, but no call_id enters either digest or the URL, so the same inputs always
     * produce the same sig, vc and URL.
     */
    public String loginForJson(Long mid, String username, String sha256Pwd) throws MalformedURLException,IOException {
        if(mid == null && username == null){
            throw new IllegalArgumentException("mid & username all null");
        }
        String midStr = mid == null ? "" : mid.toString();
        String usernameStr = username == null ? "" : username;
        usernameStr = URLEncoder.encode(usernameStr,"utf-8");
        
        String sig = md5.getDigest(String.format(
                "api_key=%s&mid=%s&username=%s&sha256_pwd=%s&secret_key=%s", appId, midStr,
                usernameStr, sha256Pwd, secretKey));
        
        String vc = md5.getDigest(String.format("api_key=%s&mid=%s&username=%s&sig=%s", appId,
                midStr, usernameStr, sig));

        String url = String.format(
                "http://%s/connect/json/member/login?api_key=%s&mid=%s&username=%s&vc=%s&sig=%s", hostName, appId,
                midStr, usernameStr, vc, sig);
        return httpUtil.get(url);
    }
    
    /**
     * Either value may be null but not both; a null one becomes an empty string. Both are used as
     * given, without URL encoding, in the signed string and in the URL, so the two stay identical.
     */
    public String getMemberInfoForJson(String djtk, String dmbi) throws MalformedURLException,IOException {
        if(djtk == null && dmbi== null){
            throw new IllegalArgumentException("djtk and dmbi all null");
        }
        djtk = djtk == null ? "" : djtk;
        dmbi = dmbi == null ? "" : dmbi;

        String sig = md5.getDigest(String.format("api_key=%s&djtk=%s&dmbi=%s&secret_key=%s", appId,
                djtk, dmbi, secretKey));

        String url = String.format("http://%s/connect/json/member/info?api_key=%s&djtk=%s&dmbi=%s&sig=%s", hostName, appId,
                djtk, dmbi, sig);
        return httpUtil.get(url);
    }
    
    /**
     * username and nickname are URL-encoded before signing, and the encoded forms go into the POST
     * parameters. password is signed and sent exactly as passed. Only api_key and sig travel in
     * the URL.
     */
    public String registerForJson(String username, String password, String nickname)
            throws MalformedURLException, IOException {
        if(username == null || username.length() == 0){
            throw new IllegalArgumentException("username is required");
        }
        if(password == null || password.length() == 0){
            throw new IllegalArgumentException("password is required");
        }
        // A null nickname is signed and sent as an empty string.
        nickname = nickname == null ? "" : nickname;
        nickname = URLEncoder.encode(nickname,"utf-8");
        username = URLEncoder.encode(username,"utf-8");
        
        String sig = md5.getDigest(String.format("api_key=%s&username=%s&password=%s&nickname=%s&secret_key=%s", appId,
                username,password,nickname, secretKey));
        
        String url = String.format("http://%s/connect/json/member/register?api_key=%s&sig=%s", hostName, appId, sig);
        
        Map<String,String> params = new HashMap<String,String>();
        params.put("username", username);
        params.put("password", password);
        params.put("nickname", nickname);
        return httpUtil.post(url, params);
    }
    
    /**
     * The signed string holds only api_key and secret_key, with no call_id or username, so sig is
     * the same for every call on one manager. The username is sent, unencoded, only as a POST
     * parameter.
     */
    public String checkUsernameForJson(String username) throws MalformedURLException, IOException {
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("username is required");
        }

        String sig = md5.getDigest(String.format("api_key=%s&secret_key=%s", appId, secretKey));

        String url = String.format("http://%s/connect/json/member/checkUsername?api_key=%s&sig=%s", hostName, appId,
                sig);

        Map<String, String> params = new HashMap<String, String>();
        params.put("username", username);
        return httpUtil.post(url, params);
    }
    
    /**
     * Out-of-range paging is corrected rather than rejected: pageNo 0 and pageSize -5 become 1 and
     * 10. A null djtk becomes an empty string in both the signed string and the URL.
     */
    public String getTopicList(int pageNo, int pageSize, String djtk) throws MalformedURLException,IOException {
        pageNo = pageNo < 1 ? 1 : pageNo;
        pageSize = pageSize < 1 ? 10 : pageSize;
        
        long callId = System.currentTimeMillis();
        String sig = md5.getDigest(String.format(
                "api_key=%s&call_id=%s&page_no=%s&page_size=%s&djtk=%s&secret_key=%s", appId, callId, pageNo,
                pageSize, djtk == null ? "" : djtk, secretKey));
            
        String url = String.format(
                "http://%s/connect/forum/list?api_key=%s&call_id=%s&page_no=%s&page_size=%s&djtk=%s&sig=%s", hostName,
                appId, callId, pageNo, pageSize, djtk == null ? "" : djtk, sig);
        
        return httpUtil.get(url);
    }
    
    /**
     * topicId goes into the path as "show-<id>" and is not signed; sig covers only api_key,
     * call_id and djtk. Both a null id and an id below 1 give the same message.
     */
    public String getTopicDetail(Long topicId, String djtk) throws MalformedURLException,IOException {
        if(topicId == null || topicId < 1){
            throw new IllegalArgumentException("topicId is null");
        }
        long callId = System.currentTimeMillis();
        String sig = md5.getDigest(String.format(
                "api_key=%s&call_id=%s&djtk=%s&secret_key=%s", appId, callId, djtk == null ? "" : djtk,
                secretKey));

        String url = String.format("http://%s/connect/forum/show-%s?api_key=%s&call_id=%s&djtk=%s&sig=%s", hostName,
                topicId, appId, callId, djtk == null ? "" : djtk, sig);

        return httpUtil.get(url);
    }
    
    /**
     * title, content, ip, showName, imgs and imgsDesc go only into the POST body; of these only
     * imgs is signed. ip, imgs and imgsDesc are put into the map even when null.
     */
    public String addTopic(Long mid, String djtk,String title, String content, String ip, String showName, String imgs, String imgsDesc) throws MalformedURLException,IOException {
        if(mid == null || mid<1){
            throw new IllegalArgumentException("mid is null");
        }
        // djtk must have at least 21 characters after trimming, but the untrimmed value is what
        // gets signed and sent.
        if(djtk == null || djtk.trim().length()<21){
            throw new IllegalArgumentException("djtk is null");
        }
        if(title == null || title.trim().length()==0){
            throw new IllegalArgumentException("title is null");
        }
        if(content == null || content.trim().length()==0){
            throw new IllegalArgumentException("content is null");
        }
        if(showName == null || showName.trim().length()==0){
            throw new IllegalArgumentException("showName is null");
        }
        long callId = System.currentTimeMillis();
        
        // With imgs the pattern gains "&imgs=%s" after secret_key, for example
        // "...&secret_key=<key>&imgs=a.jpg". Without it the extra "%s" is filled with "", so the
        // signed string matches the one addReply builds.
        boolean hasImgs = imgs != null;
        // sha256_pwd is always signed as an empty value here.
        String sig = md5.getDigest(String.format(
                "api_key=%s&call_id=%s&mid=%s&djtk=%s&sha256_pwd=%s&secret_key=%s" + (hasImgs ? "&imgs=%s" : "%s"),
                appId, callId, mid, djtk, "", secretKey, hasImgs ? imgs : ""));

        String url = String.format(
                "http://%s/connect/forum/new-topic?api_key=%s&call_id=%s&djtk=%s&mid=%s&sig=%s", hostName, appId,
                callId, djtk, mid, sig);

        Map<String, String> params = new HashMap<String, String>();
        params.put("title", title);
        params.put("content", content);
        params.put("ip", ip);
        params.put("show_name", showName);
        params.put("imgs", imgs);
        params.put("imgs_desc", imgsDesc);

        return httpUtil.post(url, params);
    }
    
    /**
     * topicId goes into the path as "reply-<id>" and is not signed. title is not validated and may
     * be null. The signed string matches addTopic's when there are no images.
     */
    public String addReply(Long topicId, Long mid,String djtk, String title, String content, String ip, String showName) throws MalformedURLException,IOException {
        if(topicId == null || topicId < 1){
            throw new IllegalArgumentException("topicId is null");
        }
        if(mid == null || mid<1){
            throw new IllegalArgumentException("mid is null");
        }
        if(djtk == null || djtk.trim().length()<21){
            throw new IllegalArgumentException("djtk is null");
        }
        if(content == null || content.trim().length()==0){
            throw new IllegalArgumentException("content is null");
        }
        if(showName == null || showName.trim().length()==0){
            throw new IllegalArgumentException("showName is null");
        }
        long callId = System.currentTimeMillis();
        
        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&mid=%s&djtk=%s&sha256_pwd=%s&secret_key=%s", appId,
                callId,mid,djtk,"",secretKey));
        
        String url = String.format("http://%s/connect/forum/reply-%s?api_key=%s&call_id=%s&djtk=%s&mid=%s&sig=%s", hostName, topicId, appId,
                callId,djtk,mid,sig);
        
        Map<String,String> params = new HashMap<String,String>();
        params.put("title",       title);
        params.put("content",     content);
        params.put("ip",          ip);
        params.put("show_name",   showName);
        return httpUtil.post(url, params);
    }
    
    /**
     * Accepts a mid of 0 or more. After validation it reads the whole file into Base64 text, signs
     * only the member values, and posts the description, encoded bytes, ip and extension.
     */
    public String addImage(Long mid,String djtk, String fileDesc, File file, String ip) throws MalformedURLException,IOException {
        if(mid == null || mid <0){
            throw new IllegalArgumentException("mid is null");
        }
        if(djtk == null || djtk.trim().length()==0){
            throw new IllegalArgumentException("mid is null");
        }
        if(fileDesc == null || fileDesc.trim().length()==0){
            throw new IllegalArgumentException("fileDesc is null");
        }
        if(file == null){
            throw new IllegalArgumentException("file is null");
        }
        // The extension is compared case-insensitively, so "photo.JPG" passes, "a.tar.gz" gives
        // "gz" and is rejected, and a name with no dot gives "" and is rejected.
        String fileExtName = getFileExt(file);
        if(!"jpg".equalsIgnoreCase(fileExtName) && !"png".equalsIgnoreCase(fileExtName) && !"gif".equalsIgnoreCase(fileExtName)){
            throw new IllegalArgumentException("file type is illegal");
        }
        // The stream is opened before the size check, so the finally block closes it even when the
        // check throws.
        InputStream in = new FileInputStream(file);
        StringBuffer sb = new StringBuffer();
        try {
            // The limit is 1024*1024 = 1048576 bytes, which also keeps the int cast of the length
            // below in range.
            if(file.length() > 1024*1024){
                throw new IllegalArgumentException("file size large than 1M");
            }
            // The buffer is sized to the whole file. Each read's bytes are Base64-encoded and
            // appended. An empty file gives a zero-length buffer, so read returns 0 and "bytes" is
            // sent as an empty string.
            byte[] b = new byte[(int)file.length()];
            int readCount = 0;
            while((readCount = in.read(b)) > 0){
                 sb.append(Base64.encodeBytes(b,0,readCount));
            }
        } finally {
            in.close();
        }
        long callId = System.currentTimeMillis();
        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&mid=%s&djtk=%s&sha256_pwd=%s&secret_key=%s", appId,
                callId,mid,djtk,"",secretKey));
        
        String url = String.format("http://%s/connect/forum/game-img?api_key=%s&call_id=%s&djtk=%s&mid=%s&sig=%s", hostName, appId,
                callId,djtk,mid,sig);
        
        Map<String,String> params = new HashMap<String,String>();
        params.put("name",       fileDesc);
        params.put("bytes",      sb.toString());
        params.put("ip",         ip);
        params.put("type",       fileExtName);
        return httpUtil.post(url, params);
    }
    
    /**
     * content must be non-blank and at most 140 chars after trimming (String.length counts UTF-16
     * units), but it is posted untrimmed. The signed string covers only api_key and call_id, not
     * the content.
     */
    public String addNote(String content) throws MalformedURLException,IOException {
        if(content == null || content.trim().length()==0){
            throw new IllegalArgumentException("content is null");
        }
        if(content == null || content.trim().length() > 140){
            throw new IllegalArgumentException("content more than 140 words");
        }
        long callId = System.currentTimeMillis();
        
        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&secret_key=%s", appId,	callId,secretKey));
            
        String url = String.format("http://%s/connect/notice/new-note?api_key=%s&call_id=%s&sig=%s", hostName, appId, callId,sig);
            
        Map<String,String> params = new HashMap<String,String>();
        params.put("content",  content);
            
        return httpUtil.post(url, params);
    }
    
    /**
     * The parameter appId hides the field. this.appId is used for api_key and the signature, and
     * the parameter is only appended as to_app_id, unsigned. A null parameter is formatted as
     * "null".
     */
    public String addNoteToAppList(Long appId, String content) throws MalformedURLException, IOException {
        if (content == null || content.trim().length() == 0) {
            throw new IllegalArgumentException("content is null");
        }
        if (content == null || content.trim().length() > 140) {
            throw new IllegalArgumentException("content more than 140 words");
        }
        long callId = System.currentTimeMillis();

        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&secret_key=%s", this.appId, callId, secretKey));
        
        String url = String.format(
                "http://%s/connect/notice/new-note?api_key=%s&call_id=%s&sig=%s&to_app_id=%s", hostName, this.appId, callId,
                sig, appId);

        Map<String, String> params = new HashMap<String, String>();
        params.put("content", content);

        return httpUtil.post(url, params);
    }

    /**
     * Blank checks use trimmed values, but the untrimmed ones are encoded and sent. Unlike login,
     * sha256Pwd is both signed and sent in the URL. Each of uniqueId and showName is encoded
     * twice, with the same result each time, once for the signed string and once for the URL.
     */
    public String syncMemberInfo(String uniqueId,String showName, String sha256Pwd) throws MalformedURLException,IOException {
        if(uniqueId == null || uniqueId.trim().length()==0){
            throw new IllegalArgumentException("uniqueId is null");
        }
        if(showName == null || showName.trim().length()==0){
            throw new IllegalArgumentException("showName is null");
        }
        if(sha256Pwd == null || sha256Pwd.trim().length()==0){
            throw new IllegalArgumentException("oriPassword is null");
        }
        long callId = System.currentTimeMillis();
        
        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&unique_id=%s&show_name=%s&sha256_pwd=%s&secret_key=%s",
                appId, callId, URLEncoder.encode(uniqueId, "utf-8"), URLEncoder.encode(showName, "utf-8"), sha256Pwd, secretKey));
            
        String url = String
                .format("http://%s/connect/member/autosync?api_key=%s&call_id=%s&unique_id=%s&show_name=%s&sha256_pwd=%s&sig=%s",
                        hostName, appId, callId, URLEncoder.encode(uniqueId, "utf-8"), URLEncoder.encode(showName, "utf-8"),
                        sha256Pwd, sig);
        
        return httpUtil.get(url);
    }
    
    public String trace(String ticket)throws MalformedURLException,IOException{
        if(ticket == null){
            throw new IllegalArgumentException("ticket is null");
        }
        // The ticket must be exactly 21 characters with no trimming, whereas addTopic and addReply
        // accept a trimmed djtk of 21 or more.
        if(ticket.length() != 21){
            throw new IllegalArgumentException("ticket is not right");
        }
        long callId = System.currentTimeMillis();
        
        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&djtk=%s&secret_key=%s",
                appId, callId, ticket,secretKey));
        
        String url = String.format("http://%s/connect/member/trace?api_key=%s&call_id=%s&djtk=%s&sig=%s", hostName, appId,
                callId, ticket, sig);
        
        return httpUtil.get(url);
    }
    
    /**
     * serverInfo is posted as the raw request body and is not part of the signed string; it is not
     * checked for null here.
     */
    public String sendServerStatus(String serverInfo) throws MalformedURLException,IOException {
        long callId = System.currentTimeMillis();
        String sig = md5.getDigest(String.format("api_key=%s&call_id=%s&secret_key=%s", appId,callId,secretKey));
        
        String url =String.format("http://%s/connect/notice/send-status?api_key=%s&call_id=%s&sig=%s", hostName, appId, callId, sig);
        
        return httpUtil.post(url,serverInfo);
    }

    /**
     * Checks the list, then the key, then every entry, and throws a plain Exception on the first
     * failure. For key 5 and one server the result is "<?xml version='1.0'
     * encoding='UTF-8'?><SERVER_STATUS API_KEY='5'><SERVER>…</SERVER></SERVER_STATUS>", where each
     * SERVER element holds that entry's toXmlSec text.
     */
    public String sendServerStatus(Long targetApikey, List<ServerInfoTO> servers) throws Exception {
        if (servers == null || servers.size() == 0) {
            throw new Exception("server info is null");
        }
        if (targetApikey == null) {
            throw new Exception("server api key is null");
        }
        checkAppServerInfo(servers);
        StringBuffer xmlSec = new StringBuffer();
        for(ServerInfoTO to : servers){
            xmlSec.append("<SERVER>").append(to.toXmlSec()).append("</SERVER>");
        }
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version='1.0'  encoding='UTF-8'?><SERVER_STATUS API_KEY='").append(targetApikey).append("'>");
        xml.append(xmlSec);
        xml.append("</SERVER_STATUS>");
        // The full XML is printed to standard output before it is sent.
        System.out.println(xml);
        return this.sendServerStatus(xml.toString());
    }
    
    /**
     * Stops at the first server that fails. A name may have at most 20 chars, and the id, name,
     * load ratio and status must all be non-null.
     */
    private void checkAppServerInfo(List<ServerInfoTO> appServers) throws Exception {
        for (ServerInfoTO to : appServers) {
            if (to.getServerId() == null) {
                throw new Exception("server id is null");
            }
            if (to.getName() == null) {
                throw new Exception("server name is null");
            }
            if (to.getName().length() > 20) {
                throw new Exception("server name length more than 20");
            }
            if (to.getLoadRatio() == null) {
                throw new Exception("server loadratio is null");
            }
            if (to.getStatus() == null) {
                throw new Exception("server status is null");
            }
        }
    }
    
    /**
     * Returns the text after the last dot without changing its case: "a.b.png" gives "png", ".png"
     * gives "png", and "file." or "file" gives "".
     */
    private static String getFileExt(File file) {
        String filename = file.getName();
        int dotIndex = filename.lastIndexOf(".");
        if (dotIndex == -1) {
            return "";
        }
        return filename.substring(dotIndex + 1);
    }
}
