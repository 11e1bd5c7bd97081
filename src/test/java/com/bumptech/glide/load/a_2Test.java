/*
 * Tests the a_2 lookups that take a list of header parsers and one source. One test checks
 * orientation answers and the other checks image types, each through a
 * ParcelFileDescriptorRewinder, an InputStream and a ByteBuffer. makeImages writes a JPEG tagged
 * ROTATE_90 and a PNG before each test. Each call must give the answer of the first parser that
 * knows one, and must leave the source back at its start. The unknownFirst list puts a parser that
 * moves the source 20 bytes and answers nothing ahead of the real one, so a call that failed to
 * rewind would hand the real parser a source already past its signature.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class a_2Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One pool shared by every call in both tests; it is the ArrayPool argument that the parsers'
     * getOrientation receives.
     */
    private final ArrayPool pool = new LruArrayPool();
    /**
     * Only the real parser, used where one answer is enough and for the null-source cases.
     */
    private final List<ImageHeaderParser> glide = Collections.singletonList(new DefaultImageHeaderParser());
    // A parser that reads part of the header and knows nothing: the next parser must still see the start.
    private final List<ImageHeaderParser> unknownFirst = Arrays.asList(new ImageHeaderParser() {
        @Override
        public ImageType getType(InputStream is) throws IOException {
            // Skipping 20 bytes goes past both the 8-byte PNG signature and the 2-byte JPEG start
            // marker, so the real parser after it can only succeed if the caller rewinds in
            // between.
            is.skip(20);
            return ImageType.UNKNOWN;
        }

        @Override
        public ImageType getType(ByteBuffer buffer) {
            // Same trap for buffers: position 20 instead of the start.
            buffer.position(20);
            return ImageType.UNKNOWN;
        }

        @Override
        public int getOrientation(InputStream is, ArrayPool byteArrayPool) throws IOException {
            // The orientation methods move the source the same way, so the orientation lookups are
            // held to the same rewinding rule as the type lookups.
            getType(is);
            return UNKNOWN_ORIENTATION;
        }

        @Override
        public int getOrientation(ByteBuffer buffer, ArrayPool byteArrayPool) {
            getType(buffer);
            return UNKNOWN_ORIENTATION;
        }
    }, new DefaultImageHeaderParser());

    /**
     * Both files are new for each test, under the rule's temporary folder, so neither test sees
     * the other's files.
     */
    private File jpeg;
    private File png;

    @Before
    public void makeImages() throws IOException {
        // The pixels don't matter; only the headers written by compress are read.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        jpeg = folder.newFile("rotated.jpg");
        png = folder.newFile("plain.png");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The orientation tag is added after compression; saveAttributes rewrites the JPEG, so the
        // header that the parsers read carries ORIENTATION_ROTATE_90.
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
    }

    // A fresh descriptor a call: Robolectric's lseek only records the offset.
    private static ParcelFileDescriptorRewinder open(File file) throws IOException {
        // Read-only mode is enough, because the parsers only read.
        return new ParcelFileDescriptorRewinder(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
    }

    @Test
    public void orientationIsTheFirstKnownAnswerWithTheSourceBackAtItsStart() throws IOException {
        // The bytes are taken from the finished file, tag included, so the stream and buffer cases
        // below read the same header as the descriptor case.
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, a_2.a(glide, open(jpeg), pool));

        InputStream stream = new ByteArrayInputStream(bytes);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, a_2.b(unknownFirst, stream, pool));
        // 0xFF is the JPEG's first byte, so reading it right after the lookup shows the stream was
        // reset to the start and not left where a parser stopped.
        assertEquals(0xFF, stream.read());
        // A stream without mark/reset is wrapped, so every parser still reads from the start.
        try (InputStream file = new FileInputStream(jpeg)) {
            assertEquals(ExifInterface.ORIENTATION_ROTATE_90, a_2.b(unknownFirst, file, pool));
        }

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The first parser sets the position to 20, so the check below passes only if the call
        // restored it to 0.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, a_2.c(unknownFirst, buffer, pool));
        assertEquals(0, buffer.position());

        // A null stream or null buffer gives UNKNOWN_ORIENTATION and no exception.
        assertEquals(ImageHeaderParser.UNKNOWN_ORIENTATION, a_2.b(glide, null, pool));
        assertEquals(ImageHeaderParser.UNKNOWN_ORIENTATION, a_2.c(glide, null, pool));
    }

    @Test
    public void typeIsTheFirstKnownAnswerWithTheSourceBackAtItsStart() throws IOException {
        byte[] bytes = Files.readAllBytes(png.toPath());
        // The rotated JPEG still reads as JPEG; the orientation tag does not change its type.
        assertEquals(ImageHeaderParser.ImageType.JPEG, a_2.e(glide, open(jpeg), pool));

        InputStream stream = new ByteArrayInputStream(bytes);
        // The 16x16 ARGB_8888 bitmap compresses to a PNG that reads as PNG_A.
        assertEquals(ImageHeaderParser.ImageType.PNG_A, a_2.f(unknownFirst, stream, pool));
        // 0x89 is the PNG signature's first byte, so the stream is back at its start.
        assertEquals(0x89, stream.read());

        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // The buffer form takes no pool.
        assertEquals(ImageHeaderParser.ImageType.PNG_A, a_2.g(unknownFirst, buffer));
        assertEquals(0, buffer.position());

        // A null source gives ImageType.UNKNOWN for both the stream form and the buffer form.
        assertEquals(ImageHeaderParser.ImageType.UNKNOWN, a_2.f(glide, null, pool));
        assertEquals(ImageHeaderParser.ImageType.UNKNOWN, a_2.g(glide, null));
    }
}
