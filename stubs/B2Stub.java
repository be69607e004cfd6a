// Stand-in for Backblaze B2 (the b2api/v2 calls the b2-sdk makes to upload small and large files).
// HTTPS on loopback (the SDK's HTTP client takes https only) with a self-signed 127.0.0.1
// certificate made by the JDK's keytool on the first start: <dataDir>/b2.p12, and
// <dataDir>/truststore.p12 (password "changeit") for the app's javax.net.ssl.trustStore. Files land
// under <dataDir>/buckets/<bucketName>/<fileName>; unfinished large files under
// <dataDir>/large/<fileId>/. The key and the "orders"/"support" bucket ids are made on the first
// start and kept in <dataDir>/keys.json, which the backend stand-in hands out.
// Run: java stubs/B2Stub.java <port> <dataDir> [recommendedPartSize] [absoluteMinimumPartSize]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@SuppressWarnings("unchecked")
public class B2Stub {

    static File dataDir;
    static Map<String, Object> keys;
    static long recommendedPartSize = 100_000_000L, minimumPartSize = 5_000_000L;
    /**
     * Tokens stay valid here for the life of the process, unlike B2, where account tokens and
     * upload URLs expire after at most 24 hours.
     */
    static final Set<String> accountTokens = ConcurrentHashMap.newKeySet();
    static final Set<String> uploadTokens = ConcurrentHashMap.newKeySet();

    /** An error answered as B2 does: {status, code, message}. */
    static class B2Error extends Exception {
        final int status; final String code;
        B2Error(int status, String code, String message) { super(message); this.status = status; this.code = code; }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        dataDir = new File(args[1]);
        if (args.length > 2) recommendedPartSize = Long.parseLong(args[2]);
        if (args.length > 3) minimumPartSize = Long.parseLong(args[3]);
        dataDir.mkdirs();
        File keysFile = new File(dataDir, "keys.json");
        if (!keysFile.exists()) {
            Map<String, Object> k = new LinkedHashMap<>();
            k.put("keyId", "0050" + hex(12));
            k.put("appKey", "K005" + hex(28));
            k.put("accountId", hex(6));
            k.put("buckets", Map.of("orders", hex(12), "support", hex(12)));
            Files.writeString(keysFile.toPath(), Json.write(k));
        }
        keys = (Map<String, Object>) Json.parse(Files.readString(keysFile.toPath()));
        File keyStore = new File(dataDir, "b2.p12");
        if (!keyStore.exists()) {
            File cert = new File(dataDir, "b2.crt");
            keytool("-genkeypair", "-alias", "b2", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                    "-validity", "3650", "-keystore", keyStore.getPath());
            keytool("-exportcert", "-alias", "b2", "-keystore", keyStore.getPath(), "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "b2", "-file", cert.getPath(),
                    "-keystore", new File(dataDir, "truststore.p12").getPath());
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/b2api/v2/", B2Stub::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("B2 stand-in on https://127.0.0.1:" + port + "/ keys " + keysFile.getAbsolutePath());
    }

    static void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring("/b2api/v2/".length());
        String name = call.contains("/") ? call.substring(0, call.indexOf('/')) : call;
        Object answer;
        int status = 200;
        try (InputStream in = ex.getRequestBody()) {
            if (name.equals("b2_authorize_account")) {
                in.readAllBytes();
                answer = authorize(ex);
            } else if (name.equals("b2_upload_file") || name.equals("b2_upload_part")) {
                if (!uploadTokens.contains(auth(ex))) throw new B2Error(401, "expired_auth_token", "upload token not valid");
                String id = call.substring(name.length() + 1);
                answer = name.equals("b2_upload_file") ? uploadFile(ex, in, id) : uploadPart(ex, in, id);
            } else {
                byte[] body = in.readAllBytes();
                if (!accountTokens.contains(auth(ex))) throw new B2Error(401, "expired_auth_token", "authorization token not valid");
                Map<String, Object> req = body.length == 0 ? Map.of() : (Map<String, Object>) Json.parse(new String(body, StandardCharsets.UTF_8));
                answer = api(ex, name, req);
            }
        } catch (B2Error e) {
            status = e.status;
            answer = Map.of("status", e.status, "code", e.code, "message", e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            answer = Map.of("status", 500, "code", "internal_error", "message", String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + call + " -> " + status);
        byte[] out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool", "-storepass", "changeit"));
        cmd.addAll(List.of(args));
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed: " + cmd);
    }

    static String auth(HttpExchange ex) {
        return ex.getRequestHeaders().getFirst("Authorization");
    }

    static String baseUrl(HttpExchange ex) {
        return "https://" + ex.getRequestHeaders().getFirst("Host");
    }

    static Object authorize(HttpExchange ex) throws B2Error {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (keys.get("keyId") + ":" + keys.get("appKey")).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth(ex))) throw new B2Error(401, "unauthorized", "key id or application key not valid");
        String token = "4_" + hex(30);
        accountTokens.add(token);
        Map<String, Object> allowed = new LinkedHashMap<>();
        allowed.put("capabilities", List.of("listFiles", "readFiles", "writeFiles"));
        allowed.put("bucketId", null);
        allowed.put("bucketName", null);
        allowed.put("namePrefix", null);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("accountId", keys.get("accountId"));
        r.put("authorizationToken", token);
        // downloadUrl and s3ApiUrl point at this server, but only /b2api/v2/ calls are routed, so
        // downloads and S3 requests that B2 would serve have nothing to answer them here.
        r.put("apiUrl", baseUrl(ex));
        r.put("downloadUrl", baseUrl(ex));
        r.put("s3ApiUrl", baseUrl(ex));
        r.put("recommendedPartSize", recommendedPartSize);
        r.put("absoluteMinimumPartSize", minimumPartSize);
        r.put("allowed", allowed);
        return r;
    }

    static Object api(HttpExchange ex, String name, Map<String, Object> req) throws Exception {
        switch (name) {
            case "b2_get_upload_url": {
                String bucketId = bucketName((String) req.get("bucketId")) == null ? null : (String) req.get("bucketId");
                if (bucketId == null) throw new B2Error(400, "bad_request", "bucketId not valid");
                return uploadUrl("bucketId", bucketId, baseUrl(ex) + "/b2api/v2/b2_upload_file/" + bucketId);
            }
            case "b2_get_upload_part_url": {
                String fileId = (String) req.get("fileId");
                largeInfo(fileId);
                return uploadUrl("fileId", fileId, baseUrl(ex) + "/b2api/v2/b2_upload_part/" + fileId);
            }
            case "b2_start_large_file": {
                String bucketId = (String) req.get("bucketId");
                if (bucketName(bucketId) == null) throw new B2Error(400, "bad_request", "bucketId not valid");
                String fileId = "4_z" + bucketId + "_f2" + hex(10);
                Map<String, Object> info = version(fileId, bucketId, (String) req.get("fileName"), 0,
                        (String) req.get("contentType"), "none", (Map<String, Object>) req.get("fileInfo"), "start");
                File dir = new File(dataDir, "large/" + fileId);
                dir.mkdirs();
                Files.writeString(new File(dir, "info.json").toPath(), Json.write(info));
                return info;
            }
            case "b2_list_unfinished_large_files": {
                // maxFileCount and startFileId are ignored and nextFileId is always null, so every
                // matching unfinished file comes back in one page, unlike B2, which returns at
                // most maxFileCount per page.
                String prefix = req.get("namePrefix") == null ? "" : (String) req.get("namePrefix");
                List<Object> files = new ArrayList<>();
                File[] dirs = new File(dataDir, "large").listFiles();
                if (dirs != null) {
                    for (File dir : dirs) {
                        Map<String, Object> info = largeInfo(dir.getName());
                        if (info.get("bucketId").equals(req.get("bucketId")) && ((String) info.get("fileName")).startsWith(prefix)) {
                            files.add(info);
                        }
                    }
                }
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("files", files);
                r.put("nextFileId", null);
                return r;
            }
            case "b2_list_parts": {
                String fileId = (String) req.get("fileId");
                // startPartNumber and maxPartCount are ignored here and every stored part is
                // listed at once, whereas B2 pages this list.
                largeInfo(fileId);
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("parts", parts(fileId));
                r.put("nextPartNumber", null);
                return r;
            }
            case "b2_finish_large_file":
                return finish((String) req.get("fileId"), (List<Object>) req.get("partSha1Array"));
            case "b2_cancel_large_file": {
                String fileId = (String) req.get("fileId");
                Map<String, Object> info = largeInfo(fileId);
                deleteDir(new File(dataDir, "large/" + fileId));
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("fileId", fileId);
                r.put("accountId", keys.get("accountId"));
                r.put("bucketId", info.get("bucketId"));
                r.put("fileName", info.get("fileName"));
                return r;
            }
            // Any other call, such as b2_list_buckets, b2_list_file_names or the download calls,
            // fails with 404 here, though B2 supports them.
            default:
                throw new B2Error(404, "not_found", "unknown call " + name);
        }
    }

    static Object uploadUrl(String idKey, String id, String url) {
        String token = "4_" + hex(30);
        uploadTokens.add(token);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(idKey, id);
        r.put("uploadUrl", url);
        r.put("authorizationToken", token);
        return r;
    }

    /** Reads the body, checks its length and SHA-1 (given as hex or as "hex_digits_at_end"). */
    static byte[] receive(HttpExchange ex, InputStream in, String[] sha1Out) throws Exception {
        byte[] body = in.readAllBytes();
        long declared = Long.parseLong(ex.getRequestHeaders().getFirst("Content-Length"));
        if (declared != body.length) throw new B2Error(400, "bad_request", "Content-Length does not match data received");
        String sha1 = ex.getRequestHeaders().getFirst("X-Bz-Content-Sha1");
        if (sha1 == null) throw new B2Error(400, "bad_request", "X-Bz-Content-Sha1 header is missing");
        if (sha1.equals("hex_digits_at_end")) {
            if (body.length < 40) throw new B2Error(400, "bad_request", "body too short for hex_digits_at_end");
            sha1 = new String(body, body.length - 40, 40, StandardCharsets.US_ASCII);
            body = java.util.Arrays.copyOf(body, body.length - 40);
        }
        String actual = sha1(body);
        if (!sha1.equals("do_not_verify") && !sha1.equalsIgnoreCase(actual)) {
            throw new B2Error(400, "bad_request", "Sha1 did not match data received");
        }
        sha1Out[0] = actual;
        return body;
    }

    static Object uploadFile(HttpExchange ex, InputStream in, String bucketId) throws Exception {
        String bucket = bucketName(bucketId);
        if (bucket == null) throw new B2Error(400, "bad_request", "bucketId not valid");
        String fileName = URLDecoder.decode(ex.getRequestHeaders().getFirst("X-Bz-File-Name"), StandardCharsets.UTF_8);
        String[] sha1 = new String[1];
        byte[] body = receive(ex, in, sha1);
        Map<String, Object> fileInfo = new LinkedHashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-bz-info-")) {
                fileInfo.put(k.substring("x-bz-info-".length()).toLowerCase(), URLDecoder.decode(v.get(0), StandardCharsets.UTF_8));
            }
        });
        // Uploading the same name again overwrites the stored bytes in this stub, while B2 keeps
        // each upload as a separate file version.
        File target = new File(dataDir, "buckets/" + bucket + "/" + fileName);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), body);
        return version("4_z" + bucketId + "_f1" + hex(10), bucketId, fileName, body.length,
                ex.getRequestHeaders().getFirst("Content-Type"), sha1[0], fileInfo, "upload");
    }

    static Object uploadPart(HttpExchange ex, InputStream in, String fileId) throws Exception {
        largeInfo(fileId);
        int partNumber = Integer.parseInt(ex.getRequestHeaders().getFirst("X-Bz-Part-Number"));
        if (partNumber < 1 || partNumber > 10000) throw new B2Error(400, "bad_request", "part number out of range");
        String[] sha1 = new String[1];
        byte[] body = receive(ex, in, sha1);
        File dir = new File(dataDir, "large/" + fileId);
        Files.write(new File(dir, partNumber + ".part").toPath(), body);
        Files.writeString(new File(dir, partNumber + ".sha1").toPath(), sha1[0]);
        return part(fileId, partNumber);
    }

    static Map<String, Object> part(String fileId, int partNumber) throws IOException {
        File dir = new File(dataDir, "large/" + fileId);
        File data = new File(dir, partNumber + ".part");
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("fileId", fileId);
        r.put("partNumber", partNumber);
        r.put("contentLength", data.length());
        r.put("contentSha1", Files.readString(new File(dir, partNumber + ".sha1").toPath()));
        r.put("uploadTimestamp", data.lastModified());
        return r;
    }

    static List<Object> parts(String fileId) throws IOException {
        List<Integer> numbers = new ArrayList<>();
        for (String f : new File(dataDir, "large/" + fileId).list()) {
            if (f.endsWith(".sha1")) numbers.add(Integer.parseInt(f.substring(0, f.length() - 5)));
        }
        numbers.sort(null);
        List<Object> parts = new ArrayList<>();
        for (int n : numbers) parts.add(part(fileId, n));
        return parts;
    }

    /** Joins parts 1..N (each but the last at least the minimum part size) into the stored file. */
    static Object finish(String fileId, List<Object> sha1s) throws Exception {
        Map<String, Object> info = largeInfo(fileId);
        List<Object> parts = parts(fileId);
        if (sha1s == null || sha1s.size() != parts.size() || parts.size() < 2) {
            throw new B2Error(400, "bad_request", "partSha1Array does not match the uploaded parts");
        }
        File target = new File(dataDir, "buckets/" + bucketName((String) info.get("bucketId")) + "/" + info.get("fileName"));
        target.getParentFile().mkdirs();
        long length = 0;
        try (OutputStream os = Files.newOutputStream(target.toPath())) {
            for (int i = 0; i < parts.size(); i++) {
                Map<String, Object> p = (Map<String, Object>) parts.get(i);
                if (((Number) p.get("partNumber")).intValue() != i + 1) throw new B2Error(400, "bad_request", "part " + (i + 1) + " is missing");
                if (!p.get("contentSha1").equals(sha1s.get(i))) throw new B2Error(400, "bad_request", "sha1 of part " + (i + 1) + " does not match");
                long size = (Long) p.get("contentLength");
                if (i < parts.size() - 1 && size < minimumPartSize) throw new B2Error(400, "bad_request", "part " + (i + 1) + " is smaller than the minimum part size");
                length += size;
                os.write(Files.readAllBytes(new File(dataDir, "large/" + fileId + "/" + (i + 1) + ".part").toPath()));
            }
        }
        deleteDir(new File(dataDir, "large/" + fileId));
        info.put("contentLength", length);
        info.put("action", "upload");
        return info;
    }

    static Map<String, Object> largeInfo(String fileId) throws Exception {
        File f = new File(dataDir, "large/" + fileId + "/info.json");
        if (fileId == null || !f.exists()) throw new B2Error(400, "bad_request", "no unfinished large file " + fileId);
        return (Map<String, Object>) Json.parse(Files.readString(f.toPath()));
    }

    static Map<String, Object> version(String fileId, String bucketId, String fileName, long length,
                                       String contentType, String sha1, Map<String, Object> fileInfo, String action) {
        if (contentType == null || contentType.equals("b2/x-auto")) {
            String guessed = java.net.URLConnection.guessContentTypeFromName(fileName);
            contentType = guessed != null ? guessed : fileName.endsWith(".zip") ? "application/zip" : "application/octet-stream";
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("accountId", keys.get("accountId"));
        r.put("bucketId", bucketId);
        r.put("fileId", fileId);
        r.put("fileName", fileName);
        r.put("contentLength", length);
        r.put("contentType", contentType);
        r.put("contentSha1", sha1);
        r.put("fileInfo", fileInfo == null ? Map.of() : fileInfo);
        r.put("action", action);
        r.put("uploadTimestamp", System.currentTimeMillis());
        return r;
    }

    /** The bucket's name ("orders" or "support") for its id, or null. */
    static String bucketName(String bucketId) {
        for (Map.Entry<String, Object> e : ((Map<String, Object>) keys.get("buckets")).entrySet()) {
            if (e.getValue().equals(bucketId)) return e.getKey();
        }
        return null;
    }

    static void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) for (File f : files) f.delete();
        dir.delete();
    }

    static String sha1(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(data));
    }

    static String hex(int chars) {
        return UUID.randomUUID().toString().replace("-", "").substring(0, Math.min(chars, 32))
                + (chars > 32 ? hex(chars - 32) : "");
    }
}
