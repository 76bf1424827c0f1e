/*
 * Checks that BundledArchive reads its named parts as one stream in the order given, that each
 * part must have exactly its declared size, and that names out of order are refused when the
 * archive is built.
 */
package com.dalsatra.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Test;

public class BundledArchiveTest {
    private static final String[] NAMES = {"m2data.000.part", "m2data.001.part"};
    /**
     * The parts hold 3 and 2 bytes, so sizes {3, 2} match and the joined body is "abcde".
     */
    private final Map<String, byte[]> parts = Map.of(NAMES[0], "abc".getBytes(), NAMES[1], "de".getBytes());
    private final BundledArchive.Source source = name -> new ByteArrayInputStream(parts.get(name));

    @Test public void readsPartsInOrderAsOneStream() throws Exception {
        try (BundledArchive archive = new BundledArchive(source, NAMES, new long[] {3, 2})) {
            assertArrayEquals("abcde".getBytes(), archive.readAllBytes());
        }
    }

    @Test public void refusesPartsOfAnotherSize() throws Exception {
        // With {4, 2} the first part ends after 3 of its 4 bytes and reads as incomplete; with {2,
        // 2} it still has a byte after 2 and reads as longer than expected.
        BundledArchive shorter = new BundledArchive(source, NAMES, new long[] {4, 2});
        assertEquals("Parte interna incompleta", assertThrows(IOException.class, shorter::readAllBytes).getMessage());
        BundledArchive longer = new BundledArchive(source, NAMES, new long[] {2, 2});
        assertEquals("Parte interna maior que o esperado", assertThrows(IOException.class, longer::readAllBytes).getMessage());
    }

    @Test public void refusesNamesOutOfOrder() {
        assertThrows(IOException.class, () -> new BundledArchive(source, new String[] {NAMES[1], NAMES[0]}, new long[] {2, 3}));
    }
}
