/*
 * Finds an image's orientation or its image type by offering one source to each parser in a list,
 * in order, and returning the first answer that is not unknown. Each query accepts three source
 * forms: a descriptor rewinder, an InputStream or a ByteBuffer. Each public method wraps its
 * source in a one-parser callback (g_2 for orientation, h_2 for type), and the private loops d and
 * h run that callback over the list. The callback puts the source back at its start after each
 * parser, so the next parser reads the same header from the beginning.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {

    /**
     * Each parser gets a fresh pooled buffered stream, opened after rewindAndGet moves the file to
     * its start. Whether the parser returns or throws, the stream is released to the pool and the
     * file is rewound again.
     */
    public static int a(List<ImageHeaderParser> parsers,
                        final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
            throws IOException {
        return d(parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        // The stream is declared outside the try so that finally releases only a
                        // stream that was actually built. If the constructor throws, it stays
                        // null.
                        RecyclableBufferedInputStream is = null;
                        try {
                            is =
                                    new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            return parser.getOrientation(is, byteArrayPool);
                        } finally {
                            if (is != null) {
                                is.release();
                            }
                            // This second rewind leaves the descriptor at its start for the next
                            // parser, and for the caller once the loop ends.
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * A null stream yields unknown without consulting any parser.
     */
    public static int b(List<ImageHeaderParser> parsers, InputStream is,
                        final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        // Each parser reads from the current position, so a reset is needed between parsers. A
        // stream without mark support is wrapped in a pooled buffered stream that provides it.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the stream with the maximum number of bytes we expect to read.
        is.mark(5242880);
        // The copy exists because the anonymous class can capture only an effectively final local,
        // and is may have been reassigned. A reset returns to the mark only while parsers read at
        // most 5242880 bytes (5 × 1024 × 1024).
        final InputStream finalIs = is;
        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(finalIs, byteArrayPool);
                        } finally {
                            // The reset runs in finally, so a parser that throws still leaves the
                            // stream at the mark for the caller.
                            finalIs.reset();
                        }
                    }
                });
    }

    /**
     * The buffer is rewound after every parser, including one that throws.
     */
    public static int c(List<ImageHeaderParser> parsers, final ByteBuffer buffer,
                        final ArrayPool byteArrayPool) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }

        return d(
                parsers,
                new g_2() {
                    @Override
                    public int a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(buffer, byteArrayPool);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    /**
     * An empty list gives unknown. An exception from any parser propagates and skips the rest.
     * With parsers [A, B], where A reports unknown and B reports 6, both run and 6 is returned.
     */
    private static int d(
            List<ImageHeaderParser> parsers, g_2 orientationParser) throws IOException {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int orientation = orientationParser.a(parser);
            if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return orientation;
            }
        }

        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Works like a, but asks each parser for its type, and the parser receives no pool.
     */
    public static ImageHeaderParser.ImageType e(
            List<ImageHeaderParser> parsers, final ParcelFileDescriptorRewinder rewinder,
            final ArrayPool byteArrayPool)
            throws IOException {
        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream is = null;
                        try {
                            is =
                                    new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            return parser.getType(is);
                        } finally {
                            if (is != null) {
                                is.release();
                            }
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * Uses the same null check, mark wrapping and 5242880-byte mark limit as b, applied to type
     * detection.
     */
    public static ImageHeaderParser.ImageType f(
            List<ImageHeaderParser> parsers, InputStream is, final ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }

        // Mark the stream with the maximum number of bytes we expect to read.
        is.mark(5242880);
        final InputStream finalIs = is;
        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(finalIs);
                        } finally {
                            finalIs.reset();
                        }
                    }
                });
    }

    /**
     * Takes no pool because getType on a buffer is called without one.
     */
    public static ImageHeaderParser.ImageType g(
            List<ImageHeaderParser> parsers, final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return h(
                parsers,
                new h_2() {
                    @Override
                    public ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(buffer);
                        } finally {
                            ByteBufferUtil.rewind(buffer);
                        }
                    }
                });
    }

    /**
     * Stops at the first type other than UNKNOWN. An empty list, or one where every parser reports
     * unknown, gives UNKNOWN.
     */
    private static ImageHeaderParser.ImageType h(
            List<ImageHeaderParser> parsers, h_2 parser) throws IOException {
        //noinspection ForLoopReplaceableByForEach
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser.ImageType type = parser.a(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Runs one orientation query against one parser. Each implementation is responsible for
     * restoring its source before returning.
     */
    private interface g_2 {
        int a(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Type-query counterpart of g_2, with the same rule about restoring the source.
     */
    private interface h_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser parser) throws IOException;
    }
}
