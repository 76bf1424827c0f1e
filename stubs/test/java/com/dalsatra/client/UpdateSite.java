/*
 * Builds a published revision on disk and serves that folder over HTTP, answering each path with
 * the file's bytes or 404 and recording it in served. publish writes the loose files and
 * manifest.json into the folder, and hands the bootstrap zip and packed container to the
 * DriveStandIn under ids made from the first 16 hex digits of their SHA-256. container lays out
 * index.bin as a 128-byte header, one 24-byte record per segment (virtual offset, physical offset,
 * length), 72-byte rows and a name table. It then writes the CRC-32 of everything after the header
 * into offset 68. The physical container holds the first half of the virtual data, then 8 zero
 * bytes, then the rest.
 */
package com.dalsatra.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the game's update site, used by the tests and the start command. It serves a folder
 * over plain HTTP on loopback and publishes game files into it in the formats the client reads: the
 * update manifest, loose files, the bootstrap archive with its manifest, and the packed container
 * with its index.bin. The archive and the container go to the Drive stand-in.
 */
public final class UpdateSite implements Closeable {
    final File folder;
    final DriveStandIn drive;
    // The paths requested from the site, in order.
    final List<String> served = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    UpdateSite(File folder, DriveStandIn drive) throws IOException {
        this.folder = folder;
        this.drive = drive;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    URL url(String path) throws IOException {
        return new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/" + path);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring(1);
            served.add(path);
            File file = new File(folder, path);
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            Files.copy(file.toPath(), exchange.getResponseBody());
        }
    }

    /**
     * Writes manifest.json listing every file: the loose ones are served at their path, the
     * archived ones go into the bootstrap archive, and the packed ones into the container.
     */
    JSONObject publish(String revision, Map<String, byte[]> loose, Map<String, byte[]> archived,
                       Map<String, byte[]> packed) throws Exception {
        JSONObject manifest = new JSONObject().put("revision", revision)
                .put("files", rows(loose, archived, packed));
        for (Map.Entry<String, byte[]> file : loose.entrySet()) write(file.getKey(), file.getValue());
        if (!archived.isEmpty()) manifest.put("driveBootstrap", archive(archived));
        if (!packed.isEmpty()) manifest.put("zipResources", container(packed));
        write("manifest.json", manifest.toString().getBytes("UTF-8"));
        return manifest;
    }

    // Manifest rows [path, size, sha256].
    @SafeVarargs
    static JSONArray rows(Map<String, byte[]>... maps) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map<String, byte[]> files : maps) for (Map.Entry<String, byte[]> file : files.entrySet())
            rows.put(new JSONArray().put(file.getKey()).put(file.getValue().length).put(sha(file.getValue())));
        return rows;
    }

    static String sha(byte[] bytes) throws Exception {
        return MobileUpdater.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    // Returns the SHA-256 of what it wrote.
    String write(String path, byte[] bytes) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return sha(bytes);
    }

    static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
            }
        }
        return bytes.toByteArray();
    }

    // The driveBootstrap descriptor; the archive's own manifest is bootstrap.json.
    JSONObject archive(Map<String, byte[]> files) throws Exception {
        byte[] zip = zip(files);
        String sha = sha(zip), fileId = "bootstrap-" + sha.substring(0, 16);
        drive.put(fileId, zip);
        String manifestSha = write("bootstrap.json",
                new JSONObject().put("files", rows(files)).toString().getBytes("UTF-8"));
        return new JSONObject().put("fileId", fileId).put("size", zip.length).put("sha256", sha)
                .put("manifestUrl", "bootstrap.json").put("manifestSha256", manifestSha);
    }

    /**
     * The zipResources spec. Each file is stored raw deflate (codec 2) when that is smaller, else
     * stored (codec 0); rows are sorted by unsigned path hash, then path; the virtual range is
     * split into two segments with a gap between them in the container.
     */
    JSONObject container(Map<String, byte[]> files) throws Exception {
        Map<String, Long> hashes = new HashMap<>();
        for (String path : files.keySet()) hashes.put(path, ZipResources.pathHash(path));
        List<String> paths = new ArrayList<>(files.keySet());
        paths.sort(Comparator.<String, Long>comparing(hashes::get, Long::compareUnsigned).thenComparing(Comparator.naturalOrder()));
        ByteArrayOutputStream body = new ByteArrayOutputStream(), names = new ByteArrayOutputStream();
        ByteBuffer rows = ByteBuffer.allocate(paths.size() * 72).order(ByteOrder.LITTLE_ENDIAN);
        for (String path : paths) {
            byte[] raw = files.get(path), packed = deflate(raw), name = path.getBytes("UTF-8");
            int codec = packed.length < raw.length ? 2 : 0;
            if (codec == 0) packed = raw;
            CRC32 crc = new CRC32();
            crc.update(raw);
            rows.putLong(hashes.get(path)).putLong(body.size()).putInt(packed.length).putInt(raw.length)
                    .putInt((int) crc.getValue()).putInt(names.size()).putShort((short) name.length)
                    .put((byte) codec).put((byte) 0).putInt(0)
                    .put(MessageDigest.getInstance("SHA-256").digest(raw));
            body.write(packed);
            names.write(name);
        }
        byte[] virtual = body.toByteArray();
        int half = virtual.length / 2, segments = half > 0 ? 2 : 1;
        ByteArrayOutputStream physical = new ByteArrayOutputStream();
        physical.write(virtual, 0, half);
        physical.write(new byte[8]);
        physical.write(virtual, half, virtual.length - half);
        byte[] container = physical.toByteArray();
        long rowOffset = 128 + segments * 24L, nameOffset = rowOffset + rows.capacity();
        ByteBuffer index = ByteBuffer.allocate((int) nameOffset + names.size()).order(ByteOrder.LITTLE_ENDIAN);
        index.put("DGZIP001".getBytes("UTF-8")).putInt(1).putInt(128).putInt(paths.size()).putInt(72)
                .putInt(segments).putInt(0).putLong(container.length).putLong(virtual.length)
                .putLong(rowOffset).putLong(nameOffset).putInt(names.size()).putInt(0)
                .put(MessageDigest.getInstance("SHA-256").digest(container)).position(128);
        if (segments == 2) index.putLong(0).putLong(0).putLong(half).putLong(half).putLong(half + 8)
                .putLong(virtual.length - half);
        else index.putLong(0).putLong(8).putLong(virtual.length);
        index.put(rows.array()).put(names.toByteArray());
        CRC32 crc = new CRC32();
        crc.update(index.array(), 128, index.capacity() - 128);
        index.putInt(68, (int) crc.getValue());
        String containerSha = sha(container), fileId = "container-" + containerSha.substring(0, 16);
        drive.put(fileId, container);
        return new JSONObject().put("containerSha256", containerSha).put("containerSize", container.length)
                .put("driveFileId", fileId).put("indexUrl", "index.bin")
                .put("indexSha256", write("index.bin", index.array())).put("indexSize", index.capacity());
    }

    static byte[] deflate(byte[] raw) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.BEST_COMPRESSION, true))) {
            out.write(raw);
        }
        return bytes.toByteArray();
    }

    @Override public void close() {
        server.stop(0);
    }
}
