/*
 * Downloads one zip archive from Google Drive and unpacks it into the game folder, verifying it
 * against a descriptor in the update manifest. install uses a completion marker and local file
 * sizes to decide whether any work is needed. open then resolves the download through a bounded
 * redirect loop, with every URL checked by allowed. extract streams the body through Meter, which
 * counts bytes and reports progress, and through a whole-archive SHA-256 digest into a
 * ZipInputStream, checking each entry against the remote listing. The marker is written only after
 * extraction succeeds.
 */
package com.dalsatra.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class DriveBootstrap {
  static HttpURLConnection open(String fileId) throws Exception {
    return open(fileId, 0);
  }

  /**
   * Follows at most six redirects, resolving each Location against the current URL and checking it
   * again with allowed. The returned connection is left open for the caller to read and then
   * disconnect.
   */
  static HttpURLConnection open(String fileId, long offset) throws Exception {
    if (offset < 0) throw new IOException("Posicao de download invalida");
    // The pattern limits the id to 10 to 100 URL-safe characters, so it can be appended to the
    // query string without encoding.
    if (!fileId.matches("[A-Za-z0-9_-]{10,100}")) throw new IOException("Arquivo do Drive invalido");
    URL url = new URL("https://drive.usercontent.google.com/download?id=" + fileId + "&export=download&confirm=t");
    for (int redirect = 0; redirect < 6; redirect++) {
      HttpURLConnection connection = MobileUpdater.connect(allowed(url), offset);
      int status = connection.getResponseCode();
      if (status == HttpURLConnection.HTTP_MOVED_PERM || status == HttpURLConnection.HTTP_MOVED_TEMP
          || status == HttpURLConnection.HTTP_SEE_OTHER || status == 307 || status == 308) {
        String next = connection.getHeaderField("Location");
        connection.disconnect();
        if (next == null) throw new IOException("Redirecionamento do Drive invalido");
        url = allowed(new URL(url, next));
        continue;
      }
      String type = connection.getContentType();
      // A 206 partial response is valid only when a positive offset was requested. Any other
      // status that is not a redirect is treated as a failure.
      if (status == HttpURLConnection.HTTP_OK || (offset > 0 && status == HttpURLConnection.HTTP_PARTIAL)) {
        // An HTML body means Drive served a warning or quota page instead of the file
        if (type != null && type.toLowerCase(Locale.ROOT).contains("text/html")) {
          connection.disconnect();
          throw new IOException("Google Drive indisponivel ou com limite de downloads. Tente novamente mais tarde.");
        }
        return connection;
      }
      connection.disconnect();
      throw new IOException("Google Drive indisponivel ou com limite de downloads. Tente novamente mais tarde.");
    }
    throw new IOException("Muitos redirecionamentos no Google Drive");
  }

  // Only plain HTTPS to Google Drive hosts is accepted, also for redirect targets
  static URL allowed(URL url) throws IOException {
    String host = url.getHost().toLowerCase(Locale.ROOT);
    if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null
        || (url.getPort() != -1 && url.getPort() != 443)
        || (!host.equals("drive.google.com") && !host.equals("drive.usercontent.google.com")
            && !host.endsWith(".googleusercontent.com")))
      throw new IOException("Endereco de download do Drive invalido");
    return url;
  }

  static void extract(InputStream stream, JSONObject descriptor,
                      Map<String, MobileUpdater.Entry> remote,
                      Map<String, MobileUpdater.Entry> local,
                      File destination, MobileUpdater.Progress progress)
      throws Exception {
    // The declared archive size bounds Meter, so an oversized download fails while it is being
    // read rather than after it finishes.
    long expectedSize = descriptor.getLong("size");
    if (expectedSize <= 0) throw new IOException("Tamanho do pacote do Drive invalido");
    String expectedHash = MobileUpdater.digest(descriptor.getString("sha256"));
    MessageDigest archiveDigest = MessageDigest.getInstance("SHA-256");
    Meter meter = new Meter(stream, expectedSize, progress);
    DigestInputStream digesting = new DigestInputStream(meter, archiveDigest);
    Set<String> seen = new HashSet<>();
    try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(digesting))) {
      ZipEntry entry;
      byte[] buffer = new byte[64 * 1024];
      while ((entry = zip.getNextEntry()) != null) {
        if (entry.isDirectory()) throw new IOException("Pasta inesperada no pacote do Drive");
        MobileUpdater.Entry item = remote.get(entry.getName());
        // Each zip entry must be named in the remote listing and appear only once. Because seen
        // holds only listed names, its size later proves whether every listed file was present.
        if (item == null || !seen.add(entry.getName())) throw new IOException("Arquivo inesperado ou duplicado no pacote do Drive");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Entries not wanted locally are still read and verified, but not written
        File output = local.containsKey(item.path) ? MobileUpdater.safe(destination, item.path) : null;
        if (output != null && !output.getParentFile().isDirectory() && !output.getParentFile().mkdirs())
          throw new IOException("Nao foi possivel preparar a pasta do jogo");
        long written = 0;
        try (FileOutputStream out = output == null ? null : new FileOutputStream(output)) {
          int read;
          while ((read = zip.read(buffer)) != -1) {
            written += read;
            // The limit is checked before the chunk is written, so no more than item.size bytes
            // ever reach the output file.
            if (written > item.size) throw new IOException("Arquivo do Drive maior que o esperado");
            digest.update(buffer, 0, read);
            if (out != null) out.write(buffer, 0, read);
          }
        }
        if (written != item.size || !MobileUpdater.hex(digest.digest()).equals(item.hash))
          throw new IOException("Arquivo invalido no pacote do Drive: " + item.path);
      }
      // Drain the rest so the whole archive is counted and hashed
      while (digesting.read(buffer) != -1) {}
      // seen.size equals remote.size only when every listed file appeared. meter.count must equal
      // the declared size exactly, and the digest covers every byte drained, including any data
      // that follows the entries.
      if (seen.size() != remote.size() || meter.count != expectedSize
          || !MobileUpdater.hex(archiveDigest.digest()).equals(expectedHash))
        throw new IOException("Pacote do Google Drive incompleto ou invalido");
    }
    progress.status("Dados do Google Drive verificados", expectedSize, expectedSize);
  }

  static void install(JSONObject manifest, URL manifestUrl,
                      Map<String, MobileUpdater.Entry> local,
                      File destination,
                      File temporary,
                      MobileUpdater.Progress progress) throws Exception {
    JSONObject descriptor = manifest.getJSONObject("driveBootstrap");
    String revision = manifest.getString("revision");
    String expectedHash = MobileUpdater.digest(descriptor.getString("sha256"));
    File marker = new File(temporary, "drive-bootstrap-complete.json");
    JSONObject completed = MobileUpdater.json(marker);
    // The remote listing is fetched and checked against manifestSha256 before the marker is
    // consulted, so this happens even when the previous run completed.
    MobileUpdater.Parsed remote = MobileUpdater.fetchManifest(
        manifestUrl,
        descriptor.getString("manifestUrl"),
        descriptor.getString("manifestSha256"),
        temporary,
        destination,
        progress);
    // The marker counts only if it records both the current manifest revision and the same archive
    // hash. A new revision or a new archive forces a fresh download.
    boolean recorded = revision.equals(completed.optString("revision"))
        && expectedHash.equals(completed.optString("sha256"));
    if (recorded) {
      boolean complete = true;
      for (MobileUpdater.Entry item : remote.files.values()) {
        // Only files that are also in the local map are checked, and only for existence and exact
        // length.
        if (!local.containsKey(item.path)) continue;
        File existing = MobileUpdater.safe(destination, item.path);
        if (!existing.isFile() || existing.length() != item.size) {
          complete = false;
          break;
        }
      }
      if (complete) return;
    }
    progress.status("Conectando ao Google Drive...", 0, descriptor.getLong("size"));
    HttpURLConnection drive = open(descriptor.getString("fileId"));
    try (InputStream stream = drive.getInputStream()) {
      extract(stream, descriptor, remote.files, local, destination, progress);
    } finally {
      drive.disconnect();
    }
    // The marker is written only after extract returns without error, so a failed or interrupted
    // run is repeated on the next call.
    ZipResources.json(marker, new JSONObject().put("revision", revision).put("sha256", expectedHash));
  }

  /**
   * Counts the bytes that pass through and aborts if the thread is interrupted or the total
   * exceeds expected. It reports progress once at least 1 MiB has arrived since the last report.
   * extract reads count after draining the stream.
   */
  static final class Meter extends FilterInputStream {
    final long expected;
    final MobileUpdater.Progress progress;
    long count;
    long last;

    Meter(InputStream stream, long expected, MobileUpdater.Progress progress) {
      super(stream);
      this.expected = expected;
      this.progress = progress;
    }

    void received(int read) throws IOException {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Download interrompido");
      if (read < 0) return;
      count += read;
      if (count > expected) throw new IOException("Pacote do Drive maior que o esperado");
      // last holds the count at the previous report. With 64 KiB reads, for example, a report
      // fires on every sixteenth read.
      if (count - last >= 1024 * 1024) {
        progress.status("Baixando e preparando pelo Google Drive...", count, expected);
        last = count;
      }
    }

    @Override public int read() throws IOException {
      int value = in.read();
      // A single-byte read counts as 1. End of stream passes -1, so only the interrupt check runs.
      received(value < 0 ? -1 : 1);
      return value;
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
      int read = in.read(buffer, offset, length);
      received(read);
      return read;
    }
  }
}
