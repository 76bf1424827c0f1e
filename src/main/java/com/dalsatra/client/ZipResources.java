/*
 * Keeps a packed copy of game resources on local storage: one large container file holds many
 * files, and a separate binary index describes where each one lives and how to check it. The
 * constructor checks the index in full before any lookup: its SHA-256, header fields, CRC, a
 * segment table mapping a virtual address space onto container offsets, and per-file records
 * sorted by path hash. Lookups binary-search those records, and extraction streams a record
 * through the segment map, inflating if needed and checking size, SHA-256 and CRC. A receipt file
 * records a finished installation, and the installer downloads or resumes the container, installs
 * a matching index and writes that receipt last. Loose files on disk are deleted only when their
 * size and hash match a known entry.
 */
package com.dalsatra.client;

import android.system.Os;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ZipResources {
    /**
     * Header fields sit at fixed byte offsets in a 128-byte header; bytes 40, 48, 56 and 64 hold
     * the virtual size, record table offset, name table offset and name table size. Each 72-byte
     * record holds the hash at 0, virtual offset at 8, packed size at 16, raw size at 20, CRC at
     * 24, then name offset, path length, codec, flags, reserved int, and a 32-byte SHA-256 at 40.
     */
    static final int
            MAGIC_SIZE = 8, VERSION_OFFSET = 8, HEADER_SIZE_OFFSET = 12, HEADER_SIZE = 128,
            COUNT_OFFSET = 16, RECORD_SIZE_OFFSET = 20, SEGMENT_COUNT_OFFSET = 24,
            CONTAINER_COMPLETE_OFFSET = 28, CONTAINER_SIZE_OFFSET = 32, INDEX_CRC_OFFSET = 68,
            CONTAINER_SHA_OFFSET = 72, FILE_RECORD_SIZE = 72, MAX_INDEX_ENTRIES = 250_000,
            MAX_SEGMENTS = 64, HASH_OFFSET = 0, NAME_OFFSET_OFFSET = 28,
            PATH_SIZE_OFFSET = 32, CODEC_OFFSET = 34,
            FLAGS_OFFSET = 35, RECORD_RESERVED_OFFSET = 36;
    /**
     * 32 MiB cap on each record's packed and raw size, and on index bytes beyond the header.
     */
    static final int LIMIT = 33554432;

    private static final long SIGN_BIT = 0x8000_0000_0000_0000L;

    /**
     * Whole index file, read-only and little-endian; rows and names are byte offsets of the record
     * table and name table inside it.
     */
    final ByteBuffer index;
    final File root, container;
    final int count, segments, rows, names;
    final long virtualSize;
    final String indexSha256;

    /**
     * Resolving to the canonical form means a .m2zip that is a link to somewhere outside data no
     * longer has data as its parent, so it is rejected.
     */
    static File storageRoot(File data) throws IOException {
        File root = new File(data, ".m2zip").getCanonicalFile();
        if (!root.getParentFile().equals(data.getCanonicalFile()))
            throw new IOException("Pasta de dados fora do jogo");
        return root;
    }

    /**
     * Masking with 0xffffffff turns a negative int such as -1 into 4294967295 instead of
     * sign-extending it.
     */
    static long u32(ByteBuffer b, int at) { return b.getInt(at) & 0xffff_ffffL; }

    // Unsigned comparison by flipping the sign bit of both values.
    static int compareUnsigned(long a, long b) {
        // Example: compareUnsigned(-1, 1) flips -1 to Long.MAX_VALUE and 1 to a negative number,
        // so it returns a positive result: -1 is the larger unsigned value.
        return Long.compare(a ^ SIGN_BIT, b ^ SIGN_BIT);
    }

    // 64-bit FNV-1a over the UTF-8 bytes of the path.
    static long pathHash(String path) throws Exception {
        long h = 0xcbf29ce484222325L;
        // The & 0xff keeps bytes at or above 0x80 from being sign-extended before the XOR.
        for (byte x : path.getBytes("UTF-8")) h = (h ^ (x & 0xff)) * 0x100000001b3L;
        return h;
    }

    /**
     * The extension is taken from the last dot and compared case-sensitively, so "a.DDS" and names
     * with no dot are not eligible; hidden paths are refused, and the property extensions count
     * only under property/.
     */
    static boolean eligible(String path) {
        if (path.startsWith(".")) return false;
        int dot = path.lastIndexOf('.');
        if (dot < 0) return false;
        String e = path.substring(dot);
        return e.equals(".dds") || e.equals(".tga") || e.equals(".png")
                || e.equals(".jpg") || e.equals(".jpeg") || e.equals(".bmp")
                || e.equals(".gr2") || e.equals(".mde") || e.equals(".mse")
                || e.equals(".msa") || e.equals(".msm") || e.equals(".raw")
                || e.equals(".atr") || e.equals(".wtr") || e.equals(".mdatr")
                || e.equals(".msenv") || e.equals(".msf") || e.equals(".mss")
                || e.equals(".sub")
                || (path.startsWith("property/") && (e.equals(".prb") || e.equals(".prt")
                || e.equals(".pre") || e.equals(".prd") || e.equals(".pra")));
    }

    /**
     * Both files must resolve to the same directory, so the rename stays within one directory;
     * rename(2) replaces an existing target in one step.
     */
    static void atomic(File temporary, File target) throws Exception {
        if (!temporary.getCanonicalFile().getParentFile().equals(target.getCanonicalFile().getParentFile()))
            throw new IOException("Transacao de dados invalida");
        Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
    }

    /**
     * Writing to a ".new" sibling, syncing, then renaming means a reader sees either the old file
     * or the complete new one, never a partial write.
     */
    static void json(File target, JSONObject value) throws Exception {
        File tmp = new File(target.getPath() + ".new");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(value.toString().getBytes("UTF-8"));
            out.getFD().sync();
        }
        atomic(tmp, target);
    }

    /**
     * Works on a duplicate so the position of the shared index buffer is never moved.
     */
    static String text(ByteBuffer b, int at, int length) throws Exception {
        byte[] bytes = new byte[length];
        ByteBuffer view = b.duplicate();
        ((Buffer) view).position(at);
        view.get(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * Reads the 32 raw SHA-256 bytes at the given offset and returns them hex-encoded through
     * MobileUpdater.hex.
     */
    static String digestAt(ByteBuffer b, int at) {
        byte[] sha = new byte[32];
        ByteBuffer view = b.duplicate();
        ((Buffer) view).position(at);
        view.get(sha);
        return MobileUpdater.hex(sha);
    }

    ZipResources(File data, File metadata, String expectedIndexSha) throws Exception {
        indexSha256 = MobileUpdater.digest(expectedIndexSha);
        root = storageRoot(data);
        // The index must sit directly inside the storage root, be between 128 and LIMIT + 128
        // bytes long, and hash to the expected value before any byte is parsed.
        if (!metadata.getCanonicalFile().getParentFile().equals(root) || !metadata.isFile()
                || metadata.length() < HEADER_SIZE || metadata.length() > LIMIT + HEADER_SIZE
                || !MobileUpdater.hash(metadata).equals(indexSha256))
            throw new IOException("Indice de dados invalido");
        try (RandomAccessFile file = new RandomAccessFile(metadata, "r")) {
            // The cast cannot overflow because the length was capped at LIMIT + HEADER_SIZE above.
            byte[] table = new byte[(int) file.length()];
            file.readFully(table);
            index = ByteBuffer.wrap(table).asReadOnlyBuffer().order(ByteOrder.LITTLE_ENDIAN);
        }
        // Magic, version 1, the fixed header and record sizes, and a zero complete field are all
        // required.
        if (!text(index, 0, MAGIC_SIZE).equals("DGZIP001")
                || index.getInt(VERSION_OFFSET) != 1
                || index.getInt(HEADER_SIZE_OFFSET) != HEADER_SIZE
                || index.getInt(RECORD_SIZE_OFFSET) != FILE_RECORD_SIZE
                || index.getInt(CONTAINER_COMPLETE_OFFSET) != 0) throw new IOException("Formato do indice invalido");
        // Header bytes 104 to 127 are reserved and must be zero.
        for (int i = 104; i < HEADER_SIZE; i++) if (index.get(i) != 0)
            throw new IOException("Cabecalho de dados invalido");
        count = index.getInt(COUNT_OFFSET);
        segments = index.getInt(SEGMENT_COUNT_OFFSET);
        virtualSize = index.getLong(40);
        long rowOffset = index.getLong(48);
        long nameOffset = index.getLong(56);
        long nameSize = u32(index, 64);
        // The layout must be exactly header, 24-byte segment entries, 72-byte records, then names
        // up to the end of the file. Example: 2 segments and 3 records need rowOffset 128 + 48 =
        // 176 and nameOffset 176 + 216 = 392, with nameSize equal to capacity minus 392.
        if (count < 1 || count > MAX_INDEX_ENTRIES || segments < 1 || segments > MAX_SEGMENTS
                || virtualSize <= 0 || rowOffset != HEADER_SIZE + segments * 24L
                || nameOffset != rowOffset + count * FILE_RECORD_SIZE
                || nameOffset > index.capacity() || nameSize != index.capacity() - nameOffset)
            throw new IOException("Limites do indice invalidos");
        // Both casts fit in an int because nameOffset was checked not to exceed the buffer
        // capacity.
        rows = (int) rowOffset;
        names = (int) nameOffset;
        // The CRC covers every byte after the header, and is compared with the value stored at
        // offset 68.
        CRC32 crc = new CRC32();
        byte[] bytes = new byte[32768];
        ByteBuffer body = index.duplicate();
        ((Buffer) body).position(HEADER_SIZE);
        while (body.hasRemaining()) {
            int n = Math.min(bytes.length, body.remaining());
            body.get(bytes, 0, n);
            crc.update(bytes, 0, n);
        }
        if (crc.getValue() != u32(index, INDEX_CRC_OFFSET))
            throw new IOException("Indice de dados corrompido");
        // The container is named by the hex SHA-256 stored in the index plus ".dza", and its
        // length must equal the header's container size.
        container = new File(root, digestAt(index, CONTAINER_SHA_OFFSET)
                + ".dza").getCanonicalFile();
        if (!container.getParentFile().equals(root) || !container.isFile()
                || container.length() != index.getLong(CONTAINER_SIZE_OFFSET))
            throw new IOException("Pacote de dados incompleto");
        // Segments must tile the virtual space from 0 with no gaps, and their physical ranges must
        // ascend without overlap inside the container. Example: after (start 0, physical 0, length
        // 100) the next segment must start at 100 with physical at least 100.
        long expectedStart = 0;
        long expectedPhysical = 0;
        for (int i = 0; i < segments; i++) {
            int p = HEADER_SIZE + i * 24;
            long start = index.getLong(p);
            long physical = index.getLong(p + 8);
            long length = index.getLong(p + 16);
            if (start != expectedStart || length <= 0 || start > virtualSize
                    || length > virtualSize - start || physical < expectedPhysical
                    || physical > container.length() || length > container.length() - physical)
                throw new IOException("Parte de dados invalida");
            expectedStart = start + length;
            expectedPhysical = physical + length;
        }
        // The last segment has to end exactly at virtualSize, otherwise part of the virtual space
        // has no backing bytes.
        if (expectedStart != virtualSize) throw new IOException("Pacote de dados truncado");
        long previousHash = 0;
        String previousPath = "";
        for (int i = 0; i < count; i++) {
            int p = rows + i * FILE_RECORD_SIZE;
            long hash = index.getLong(p + HASH_OFFSET);
            long offset = index.getLong(p + 8), packed = u32(index, p + 16), raw = u32(index, p + 20);
            long nameStart = u32(index, p + NAME_OFFSET_OFFSET);
            int pathLength = index.getShort(p + PATH_SIZE_OFFSET) & 0xffff;
            int codec = index.get(p + CODEC_OFFSET) & 0xff;
            // Codec 0 is stored data, so its raw and packed sizes must match; codec 2 is raw
            // deflate. Flags and the reserved int must be zero, and the packed range must fit
            // inside the virtual space.
            if (packed > LIMIT || raw > LIMIT || offset < 0 || offset > virtualSize
                    || packed > virtualSize - offset || pathLength < 1
                    || pathLength > 1023 || nameStart > nameSize
                    || pathLength > nameSize - nameStart || (codec != 0 && codec != 2)
                    || index.get(p + FLAGS_OFFSET) != 0
                    || index.getInt(p + RECORD_RESERVED_OFFSET) != 0 || codec == 0 && raw != packed)
                throw new IOException("Recurso fora dos limites");
            String path = text(index, names + (int) nameStart, pathLength);
            MobileUpdater.validatePath(path);
            // Paths must be lowercase and free of backslash, colon and NUL, and must hash to the
            // stored value. Records must ascend by unsigned hash and then by path; this rules out
            // duplicate paths and is what find relies on.
            if (path.indexOf('\\') >= 0 || path.indexOf(':') >= 0 || path.indexOf(0) >= 0
                    || !path.equals(path.toLowerCase(Locale.ROOT))
                    || pathHash(path) != hash || i > 0 && (compareUnsigned(hash, previousHash) < 0
                    || hash == previousHash && path.compareTo(previousPath) <= 0))
                throw new IOException("Caminho de recurso invalido");
            previousHash = hash;
            previousPath = path;
        }
    }

    /**
     * Returns the byte offset of the matching record in index, or -1 if there is none.
     */
    int find(String path) throws Exception {
        long hash = pathHash(path);
        int low = 0, high = count;
        while (low < high) {
            // A lower-bound search on the unsigned hash leaves low at the first record whose hash
            // is not below the target; the shift avoids int overflow in the midpoint.
            int m = (low + high) >>> 1;
            if (compareUnsigned(index.getLong(rows + m * FILE_RECORD_SIZE), hash) < 0) low = m + 1;
            else high = m;
        }
        // Several paths can share a hash, so equal-hash records are scanned in order and the
        // stored name decides the match.
        for (; low < count; low++) {
            int p = rows + low * FILE_RECORD_SIZE;
            if (index.getLong(p) != hash) break;
            if (text(index, names + (int) u32(index, p + NAME_OFFSET_OFFSET),
                    index.getShort(p + PATH_SIZE_OFFSET) & 0xffff).equals(path)) return p;
        }
        return -1;
    }

    /**
     * True only when a record exists, its raw size at offset 20 equals entry.size, and its SHA-256
     * at offset 40 equals entry.hash.
     */
    boolean supplies(MobileUpdater.Entry entry) throws Exception {
        int p = find(entry.path);
        return p >= 0 && u32(index, p + 20) == entry.size
                && digestAt(index, p + 40).equals(entry.hash);
    }

    boolean packed(MobileUpdater.Entry entry) throws Exception {
        // Empty entries are never served from the container, even when a record matches.
        return entry.size > 0 && eligible(entry.path) && supplies(entry);
    }

    /**
     * Matches only if the index hash, the container hash in the header and the container length
     * all equal the spec values.
     */
    boolean matchesSpec(JSONObject spec) throws Exception {
        return indexSha256.equals(spec.getString("indexSha256"))
                && digestAt(index, CONTAINER_SHA_OFFSET).equals(spec.getString("containerSha256"))
                && container.length() == spec.getLong("containerSize");
    }

    /**
     * Copies a virtual range by walking the segments in order and reading the part that each one
     * covers. Example: segments [0,100) at physical 0 and [100,200) at physical 500; reading 20
     * bytes at 90 copies 10 from physical 90, then moves at to 100 and copies 10 from physical
     * 500.
     */
    void readVirtual(RandomAccessFile file, long at, byte[] bytes, int length) throws Exception {
        if (at < 0 || length < 0 || at > virtualSize || length > virtualSize - at)
            throw new IOException("Leitura de dados invalida");
        int written = 0;
        for (int i = 0; i < segments && written < length; i++) {
            int p = HEADER_SIZE + i * 24;
            long start = index.getLong(p), size = index.getLong(p + 16);
            if (at < start || at >= start + size) continue;
            int n = (int) Math.min(length - written, start + size - at);
            file.seek(index.getLong(p + 8) + at - start);
            file.readFully(bytes, written, n);
            at += n;
            written += n;
        }
        // Any part of the range not covered by a segment leaves written short and fails here.
        if (written != length) throw new EOFException("Parte do jogo incompleta");
    }

    void extract(MobileUpdater.Entry entry, File target) throws Exception {
        int p = find(entry.path);
        if (p < 0 || !supplies(entry)) throw new IOException("Recurso inicial nao encontrado");
        if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs())
            throw new IOException("Falha ao preparar pasta");
        // start is the record's virtual offset and packed is the number of container bytes to
        // consume; written counts output bytes.
        long start = index.getLong(p + 8), packed = u32(index, p + 16), consumed = 0, written = 0;
        int codec = index.get(p + CODEC_OFFSET) & 0xff;
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        CRC32 crc = new CRC32();
        // The true flag selects raw deflate with no zlib header or trailer, matching codec 2.
        Inflater inflater = new Inflater(true);
        byte[] input = new byte[32768], output = new byte[65536];
        try (RandomAccessFile file = new RandomAccessFile(container, "r");
             FileOutputStream out = new FileOutputStream(target)) {
            while (consumed < packed) {
                int n = (int) Math.min(input.length, packed - consumed);
                readVirtual(file, start + consumed, input, n);
                consumed += n;
                // Stored data is copied as it is and fed into the same SHA-256 and CRC as inflated
                // output.
                if (codec == 0) {
                    out.write(input, 0, n);
                    hash.update(input, 0, n);
                    crc.update(input, 0, n);
                    written += n;
                    continue;
                }
                inflater.setInput(input, 0, n);
                // Inflates until the stream ends or needs the next chunk; zero output in any other
                // state, such as needing a dictionary, is rejected.
                while (!inflater.finished()) {
                    int m = inflater.inflate(output);
                    if (m == 0) {
                        if (inflater.finished() || inflater.needsInput()) break;
                        throw new IOException("Recurso comprimido invalido");
                    }
                    written += m;
                    // The size is checked before writing, so output never grows past entry.size.
                    if (written > entry.size)
                        throw new IOException("Recurso excedeu tamanho esperado");
                    out.write(output, 0, m);
                    hash.update(output, 0, m);
                    crc.update(output, 0, m);
                }
                // The deflate stream has to end exactly at the last packed byte; leftover input
                // after the end marker is rejected.
                if (inflater.finished() && (consumed != packed || inflater.getRemaining() != 0))
                    throw new IOException("Dados extras em recurso");
            }
            // Final checks: a deflate stream that did not finish, a wrong size, a SHA-256
            // mismatch, or a CRC different from the record's value at offset 24 all fail.
            if ((codec != 0 && !inflater.finished()) || written != entry.size
                    || !MobileUpdater.hex(hash.digest()).equals(entry.hash)
                    || crc.getValue() != u32(index, p + 24))
                throw new IOException("Falha na integridade do recurso: " + entry.path);
        } catch (Exception e) {
            // A failed extraction deletes the partly written target before the error is rethrown.
            target.delete();
            throw e;
        } finally {
            // end() frees the inflater's native memory on every path.
            inflater.end();
        }
    }

    /**
     * Returns null when no receipt exists, meaning nothing has been installed yet.
     */
    static ZipResources open(File data) throws Exception {
        File root = storageRoot(data), receiptFile = new File(root, "installed.json");
        if (!receiptFile.isFile()) return null;
        JSONObject receipt = MobileUpdater.json(receiptFile);
        ZipResources resources = new ZipResources(data,
                new File(root, "index.bin"),
                receipt.getString("indexSha256"));
        // The container named by the index must be the one the receipt recorded.
        String sha = digestAt(resources.index, CONTAINER_SHA_OFFSET);
        if (!sha.equals(receipt.getString("containerSha256")))
            throw new IOException("Pacote de dados inconsistente");
        // A changed mtime or size forces a full rehash of the container; if it still matches, the
        // receipt is updated so later opens skip the hash.
        if (resources.container.lastModified() != receipt.getLong("mtime")
                || resources.container.length() != receipt.getLong("size")) {
            if (!MobileUpdater.hash(resources.container).equals(sha))
                throw new IOException("Pacote de dados foi alterado");
            receipt.put("mtime", resources.container.lastModified())
                    .put("size", resources.container.length());
            json(receiptFile, receipt);
        }
        return resources;
    }

    static ZipResources ensure(File data, JSONObject spec, File work, URL base,
                               MobileUpdater.Progress progress) throws Exception {
        return ensure(data, spec, work, base, progress, 0L);
    }

    static ZipResources ensure(File data, JSONObject spec, File work, URL base,
                               MobileUpdater.Progress progress, long looseSpace) throws Exception {
        String expected = MobileUpdater.digest(spec.getString("containerSha256"));
        String indexSha = MobileUpdater.digest(spec.getString("indexSha256"));
        long size = spec.getLong("containerSize");
        if (size < 1) throw new IOException("Tamanho de dados invalido");
        File root = storageRoot(data);
        if (!root.isDirectory() && !root.mkdirs())
            throw new IOException("Falha ao preparar dados");
        ZipResources current = null;
        // Only IOException and JSONException mean the old installation is treated as absent; other
        // exceptions still propagate.
        try {
            current = open(data);
        } catch (IOException | JSONException ignored) {
            // An unreadable installation is rebuilt below.
        }
        // The current installation is reused only when both its container hash and its receipt's
        // index hash equal the spec.
        if (current != null && expected.equals(digestAt(current.index, CONTAINER_SHA_OFFSET))
                && indexSha.equals(MobileUpdater.json(new File(root, "installed.json"))
                .getString("indexSha256"))) return current;
        File container = new File(root, expected + ".dza");
        File partial = new File(root, expected + ".dza.part");
        File verifiedFile = new File(root, "container-verified.json");
        JSONObject verified = MobileUpdater.json(verifiedFile);
        // An existing container that has the wrong length, or that is neither confirmed by the
        // verified cache (sha256, size, mtime) nor by a full hash, is deleted. Failing to delete
        // it, or finding it resolves outside the root, is an error.
        if (container.isFile() && (container.length() != size || (!expected.equals(verified.optString("sha256"))
                || verified.optLong("size", -1) != size
                || verified.optLong("mtime", -1) != container.lastModified())
                && !MobileUpdater.hash(container).equals(expected))
                && (!container.getCanonicalFile().getParentFile().equals(root) || !container.delete()))
            throw new IOException("Nao foi possivel reparar o pacote de dados");
        if (!container.isFile()) {
            // A partial file longer than the container cannot be a valid prefix, so the download
            // starts over.
            if (partial.length() > size && !partial.delete())
                throw new IOException("Falha ao reiniciar download");
            // The space check covers the remaining bytes plus 64 MiB, looseSpace and twice the
            // index size. Example: size 1e9, offset 4e8, indexSize 1e6 and looseSpace 0 gives
            // 669108864 bytes, shown as 0.7 GB.
            long offset = partial.length(),
                    reserve = MobileUpdater.addSize(67108864L,
                            MobileUpdater.addSize(looseSpace,
                                    MobileUpdater.addSize(spec.getLong("indexSize"),
                                            spec.getLong("indexSize"))));
            long required = MobileUpdater.addSize(size - offset, reserve);
            if (data.getUsableSpace() < required)
                throw new IOException(String.format(new Locale("pt", "BR"),
                        "Espaço insuficiente. São necessários pelo menos %.1f GB livres para concluir a preparação",
                        required / 1000000000.0));
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            // The bytes already on disk are hashed first, so the digest ends up covering the whole
            // file when the download resumes.
            if (offset > 0) try (InputStream in = new BufferedInputStream(new FileInputStream(partial))) {
                progress.status("Retomando download...", offset, size);
                for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
            }
            for (; offset < size; ) {
                HttpURLConnection connection = DriveBootstrap.open(
                        spec.getString("driveFileId"), offset);
                // A 200 reply to a resumed request carries the whole file instead of the requested
                // range, so the partial file is truncated and the hash restarts from zero.
                if (offset > 0 && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    new FileOutputStream(partial).close();
                    digest.reset();
                    offset = 0;
                    continue;
                }
                String range = connection.getHeaderField("Content-Range");
                // A resumed reply must carry a Content-Range that starts at the current offset and
                // names the expected total size.
                if (offset > 0 && (range == null || !range.startsWith("bytes " + offset + "-")
                        || !range.endsWith("/" + size))) {
                    connection.disconnect();
                    throw new IOException("Retomada do Drive invalida");
                }
                long before = offset;
                try (InputStream in = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream out = new FileOutputStream(partial, true)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedIOException("Download interrompido");
                        // The file can never grow past the expected size.
                        if (n > size - offset) throw new IOException("Pacote maior que o esperado");
                        digest.update(buffer, 0, n);
                        out.write(buffer, 0, n);
                        offset += n;
                        progress.status("Baixando dados compactados...", offset, size);
                    }
                    out.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                // A round that adds no bytes ends the loop with an error instead of retrying
                // forever.
                if (offset == before) throw new IOException("Download do Drive interrompido");
            }
            // The hash covers the whole file; a mismatch deletes the partial so the next attempt
            // starts clean.
            if (!MobileUpdater.hex(digest.digest()).equals(expected)) {
                partial.delete();
                throw new IOException("Download incompleto ou corrompido; tente novamente");
            }
            atomic(partial, container);
        }
        // Caching sha, size and mtime lets a later run accept this container without hashing it
        // again.
        json(verifiedFile, new JSONObject().put("sha256", expected).put("size", size)
                .put("mtime", container.lastModified()));
        File downloaded = MobileUpdater.download(base, spec.getString("indexUrl"), indexSha,
                spec.getLong("indexSize"), work, progress);
        // The index is copied into the root because the constructor requires it there, and atomic
        // requires it to share the directory of index.bin.
        File next = new File(root, "index.bin.new");
        try (InputStream in = new FileInputStream(downloaded);
             FileOutputStream out = new FileOutputStream(next)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) != -1; ) out.write(b, 0, n);
            out.getFD().sync();
        }
        // The new index is fully validated and paired with this container before it replaces
        // index.bin.
        ZipResources prepared = new ZipResources(data, next, indexSha);
        if (!expected.equals(digestAt(prepared.index, CONTAINER_SHA_OFFSET)))
            throw new IOException("Indice e pacote diferentes");
        atomic(next, new File(root, "index.bin"));
        // The receipt is written last. If the process stops before this, the old receipt's index
        // hash no longer matches, open fails, and the next ensure rebuilds.
        json(new File(root, "installed.json"), new JSONObject()
                .put("indexSha256", indexSha).put("containerSha256", expected)
                .put("size", size).put("mtime", container.lastModified()));
        MobileUpdater.erase(downloaded);
        return prepared;
    }

    /**
     * Each row is [path, size, sha256]. A file is deleted only when its size and hash both match,
     * and missing or changed files are left alone. Paths that are still current or hidden are
     * refused, and progress is reported every 500 rows.
     */
    static void pruneObsolete(File data, JSONArray obsolete,
                              Map<String, MobileUpdater.Entry> current,
                              MobileUpdater.Progress progress) throws Exception {
        if (obsolete == null) return;
        if (obsolete.length() > MAX_INDEX_ENTRIES)
            throw new IOException("Lista de limpeza excedeu o limite");
        for (int i = 0; i < obsolete.length(); i++) {
            JSONArray row = obsolete.getJSONArray(i);
            String path = row.getString(0);
            MobileUpdater.validatePath(path);
            if (path.startsWith(".") || current.containsKey(path))
                throw new IOException("Limpeza de recurso ativo recusada");
            long size = row.getLong(1);
            String expected = MobileUpdater.digest(row.getString(2));
            File file = MobileUpdater.safe(data, path);
            if (file.isFile() && file.length() == size && MobileUpdater.hash(file).equals(expected)
                    && !file.delete()) throw new IOException("Feche o jogo para concluir a limpeza");
            if ((i + 1) % 500 == 0)
                progress.status("Limpando recursos antigos...", i + 1, obsolete.length());
        }
    }

    /**
     * For each entry the container can serve, a loose copy with a matching size and hash is
     * deleted; entries with no file left get verifiedMtime reset to 0.
     */
    void pruneVerifiedLoose(File data, Map<String, MobileUpdater.Entry> entries,
                            MobileUpdater.Progress progress) throws Exception {
        int checked = 0;
        for (MobileUpdater.Entry entry : entries.values()) {
            if (!packed(entry)) continue;
            File file = new File(data, entry.path);
            // The path is checked through MobileUpdater.safe only when a file exists there.
            if (file.isFile()) file = MobileUpdater.safe(data, entry.path);
            if (file.isFile() && file.length() == entry.size
                    && MobileUpdater.hash(file).equals(entry.hash)
                    && !file.delete())
                throw new IOException("Feche o jogo para concluir a otimizacao");
            if (!file.exists()) entry.verifiedMtime = 0;
            if (++checked % 500 == 0)
                progress.status("Otimizando arquivos existentes...", checked, entries.size());
        }
    }
}
