/*
 * Joins a fixed series of named parts, each opened on demand through a Source, into one input
 * stream, and checks that every part delivers exactly its declared byte count. The constructor
 * validates the name and size lists. read walks the parts in order and opens the next part only
 * after the previous one reaches end of stream.
 */
package com.dalsatra.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

final class BundledArchive extends InputStream {
    interface Source { InputStream open(String name) throws IOException; }
    private final Source source;
    private final String[] names;
    private final long[] sizes;
    private int index;
    private long received;
    private InputStream current;
    private boolean closed;

    BundledArchive(Source source, String[] names, long[] sizes) throws IOException {
        if (names.length == 0 || names.length != sizes.length) throw new IOException("Pacote interno incompleto");
        this.source = source;
        this.names = names.clone();
        this.sizes = sizes.clone();
        // Names must run m2data.000.part, m2data.001.part and so on in array order, each with a
        // positive size, so the part at index i is always at array position i.
        for (int i = 0; i < names.length; i++) if (!names[i].equals(String.format(Locale.ROOT, "m2data.%03d.part", i)) || sizes[i] <= 0) throw new IOException("Parte interna invalida");
    }

    @Override public int read(byte[] buffer, int offset, int length) throws IOException {
        if (closed) throw new IOException("Pacote interno fechado");
        if (offset < 0 || length < 0 || offset > buffer.length - length) throw new IndexOutOfBoundsException();
        if (length == 0) return 0;
        for (;;) {
            if (index >= names.length) return -1;
            if (current == null) current = source.open(names[index]);
            // A read never spans two parts: it returns whatever the current part yields, and the
            // next part is opened only on a later call.
            int count = current.read(buffer, offset, length);
            if (count >= 0) {
                received += count;
                if (received > sizes[index]) throw new IOException("Parte interna maior que o esperado");
                return count;
            }
            current.close();
            current = null;
            // received counts bytes of the current part only. It is checked on every chunk for
            // overflow and at end of part for shortfall, so a 10-byte part that ends after 9 bytes
            // fails here.
            if (received != sizes[index]) throw new IOException("Parte interna incompleta");
            received = 0;
            index++;
        }
    }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        return count < 0 ? -1 : one[0] & 0xff;
    }

    @Override public void close() throws IOException {
        closed = true;
        if (current != null) current.close();
        current = null;
    }
}
