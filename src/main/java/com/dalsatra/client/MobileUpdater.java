package com.dalsatra.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared pieces of the data update: manifest entries, verified downloads, hashes, JSON records and
 * path checks that keep every file inside the game's data folder.
 */
final class MobileUpdater {
    interface Progress { void status(String message, long done, long total); }

    static final class Entry {
        final String path, hash;
        final long size;
        // The file's mtime when it was last verified; 0 means not verified.
        long verifiedMtime;

        Entry(String path, long size, String hash) {
            this.path = path;
            this.size = size;
            this.hash = hash;
        }
    }

    static final class Parsed {
        final Map<String, Entry> files = new LinkedHashMap<>();
    }

    /**
     * Redirects are not followed here: DriveBootstrap.open follows them itself and checks every
     * hop. A positive offset asks for the rest of the body from that byte.
     */
    static HttpURLConnection connect(URL url, long offset) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(false);
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        return connection;
    }

    // A SHA-256 is exactly 64 hex digits, kept in lower case.
    static String digest(String value) throws IOException {
        if (value == null || !value.matches("[0-9A-Fa-f]{64}")) throw new IOException("Hash invalido");
        return value.toLowerCase(Locale.ROOT);
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return text.toString();
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        return hex(digest.digest());
    }

    // A record that was never written reads as an empty object.
    static JSONObject json(File file) throws Exception {
        if (!file.isFile()) return new JSONObject();
        try (InputStream in = new FileInputStream(file)) {
            return json(in);
        }
    }

    static JSONObject json(InputStream in) throws Exception {
        return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
    }

    // Only relative paths of plain names separated by '/' are accepted.
    static void validatePath(String path) throws IOException {
        if (path == null || path.isEmpty() || path.startsWith("/")) throw new IOException("Caminho invalido");
        for (String name : path.split("/", -1))
            if (name.isEmpty() || name.equals(".") || name.equals(".."))
                throw new IOException("Caminho invalido: " + path);
    }

    // The canonical file must still lie inside the root, so links cannot lead out of it.
    static File safe(File root, String path) throws IOException {
        validatePath(path);
        File file = new File(root, path).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator))
            throw new IOException("Caminho fora da pasta do jogo: " + path);
        return file;
    }

    static long addSize(long a, long b) throws IOException {
        if (a < 0 || b < 0 || a > Long.MAX_VALUE - b) throw new IOException("Tamanho invalido");
        return a + b;
    }

    /**
     * The body is hashed and counted while it streams into a new file in work. Any failure deletes
     * the partial file. A size of -1 means unknown, and then only the hash is checked.
     */
    static File download(URL base, String url, String sha256, long size, File work, Progress progress)
            throws Exception {
        String expected = digest(sha256);
        if (!work.isDirectory() && !work.mkdirs()) throw new IOException("Falha ao preparar pasta");
        File file = File.createTempFile("download", ".part", work);
        HttpURLConnection connection = connect(new URL(base, url), 0);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Falha no download: " + url);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long received = 0;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    received += n;
                    if (size >= 0 && received > size) throw new IOException("Arquivo maior que o esperado: " + url);
                    digest.update(buffer, 0, n);
                    out.write(buffer, 0, n);
                    progress.status("Baixando " + url, received, size);
                }
                out.getFD().sync();
            }
            if (size >= 0 && received != size || !hex(digest.digest()).equals(expected))
                throw new IOException("Download incompleto ou corrompido: " + url);
            return file;
        } catch (Exception e) {
            erase(file);
            throw e;
        } finally {
            connection.disconnect();
        }
    }

    static void erase(File file) {
        if (file != null) file.delete();
    }

    static Parsed fetchManifest(URL base, String url, String sha256, File work, File destination,
                                Progress progress) throws Exception {
        File file = download(base, url, sha256, -1, work, progress);
        try {
            return parse(json(file), destination);
        } finally {
            erase(file);
        }
    }

    // Rows are [path, size, sha256]; each path must stay inside destination and appear once.
    static Parsed parse(JSONObject manifest, File destination) throws Exception {
        Parsed parsed = new Parsed();
        JSONArray rows = manifest.getJSONArray("files");
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.getJSONArray(i);
            Entry entry = new Entry(row.getString(0), row.getLong(1), digest(row.getString(2)));
            safe(destination, entry.path);
            if (parsed.files.put(entry.path, entry) != null)
                throw new IOException("Arquivo repetido no manifesto: " + entry.path);
        }
        return parsed;
    }

    /**
     * The whole update: the manifest, the packed container, the bundled or Drive bootstrap, then
     * each file that is missing or changed, the cleanup, and the record of what was verified.
     */
    static void update(URL manifestUrl, File data, File work, BundledArchive.Source bundled,
                       Progress progress) throws Exception {
        if (!data.isDirectory() && !data.mkdirs() || !work.isDirectory() && !work.mkdirs())
            throw new IOException("Falha ao preparar pasta");
        JSONObject manifest;
        HttpURLConnection connection = connect(manifestUrl, 0);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Manifesto de atualizacao indisponivel");
            try (InputStream in = connection.getInputStream()) {
                manifest = json(in);
            }
        } finally {
            connection.disconnect();
        }
        Map<String, Entry> entries = parse(manifest, data).files;
        // A recorded mtime counts only when the file was verified against its current hash.
        File record = new File(data, ".m2verified.json");
        JSONObject verified = json(record);
        for (Entry entry : entries.values()) {
            JSONArray row = verified.optJSONArray(entry.path);
            if (row != null && entry.hash.equals(row.optString(0))) entry.verifiedMtime = row.optLong(1);
        }
        ZipResources zip = null;
        JSONObject spec = manifest.optJSONObject("zipResources");
        if (spec != null) {
            // The space check reserves room for the files that can never be packed.
            long looseSpace = 0;
            for (Entry entry : entries.values())
                if (!ZipResources.eligible(entry.path)) looseSpace = addSize(looseSpace, entry.size);
            zip = ZipResources.ensure(data, spec, work, manifestUrl, progress, looseSpace);
        }
        Map<String, Entry> local = new LinkedHashMap<>();
        for (Entry entry : entries.values()) if (zip == null || !zip.packed(entry)) local.put(entry.path, entry);
        if (bundled != null) {
            // The bundled data is unpacked once per data version.
            File bundledRecord = new File(work, "bundled-data.json");
            if (json(bundledRecord).optInt("version") != BuildConfig.M2_DATA_VERSION) {
                JSONObject descriptor;
                try (InputStream in = bundled.open("m2data.json")) {
                    descriptor = json(in);
                }
                JSONArray parts = descriptor.getJSONArray("parts");
                String[] names = new String[parts.length()];
                long[] sizes = new long[parts.length()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = String.format(Locale.ROOT, "m2data.%03d.part", i);
                    sizes[i] = parts.getLong(i);
                }
                try (InputStream archive = new BundledArchive(bundled, names, sizes)) {
                    DriveBootstrap.extract(archive, descriptor, parse(descriptor, data).files, local, data, progress);
                }
                ZipResources.json(bundledRecord, new JSONObject().put("version", BuildConfig.M2_DATA_VERSION));
            }
        } else if (manifest.has("driveBootstrap")) {
            DriveBootstrap.install(manifest, manifestUrl, local, data, work, progress);
        }
        for (Entry entry : local.values()) {
            File target = safe(data, entry.path);
            // A file is kept when its size and verified mtime still match, or its hash does.
            if (!target.isFile() || target.length() != entry.size
                    || target.lastModified() != entry.verifiedMtime && !hash(target).equals(entry.hash)) {
                if (zip != null && zip.supplies(entry)) {
                    zip.extract(entry, target);
                } else {
                    if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
                        throw new IOException("Falha ao preparar pasta");
                    StringBuilder url = new StringBuilder();
                    for (String name : entry.path.split("/"))
                        url.append(url.length() == 0 ? "" : "/").append(URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                    ZipResources.atomic(download(manifestUrl, url.toString(), entry.hash, entry.size,
                            target.getParentFile(), progress), target);
                }
            }
            entry.verifiedMtime = target.lastModified();
        }
        ZipResources.pruneObsolete(data, manifest.optJSONArray("obsolete"), entries, progress);
        if (zip != null) zip.pruneVerifiedLoose(data, entries, progress);
        JSONObject next = new JSONObject();
        for (Entry entry : entries.values())
            if (entry.verifiedMtime != 0) next.put(entry.path, new JSONArray().put(entry.hash).put(entry.verifiedMtime));
        ZipResources.json(record, next);
    }
}
