/*
 * Checks that ResourceReader parses /frames.bin into two frames. The first has count 2 and data
 * that reads as the little-endian shorts 300 and -2. The second has count -1 and the single raw
 * byte 7. The second test loads ResourceReader through a parentless class loader whose resource
 * streams report one byte available and give at most one byte per read, so parsing must loop until
 * each frame is complete. check and field work by reflection because that loader's classes aren't
 * the test's own types.
 */
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ResourceReaderTest {

    @Test
    public void framesAreReadWithTheirCountAndLittleEndianData() throws Exception {
        check(new ResourceReader("/frames.bin"));
    }

    /** A phone's jar may give a resource a few bytes a read, and report less than all of it available. */
    @Test
    public void framesAreReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
        // With a null parent, ResourceReader and its Frame class are defined again from the test
        // classpath's bytes, so they use this loader's getResourceAsStream.
        ClassLoader phone = new ClassLoader(null) {
            protected Class<?> findClass(String name) throws ClassNotFoundException {
                try (InputStream code = ResourceReaderTest.class.getResourceAsStream("/" + name + ".class")) {
                    byte[] bytes = code.readAllBytes();
                    return defineClass(name, bytes, 0, bytes.length);
                } catch (IOException | NullPointerException err) {
                    throw new ClassNotFoundException(name);
                }
            }

            public InputStream getResourceAsStream(String name) {
                // Class.getResourceAsStream passes the name without its leading slash, so it is
                // added back for the lookup on the test's own classpath.
                return new FilterInputStream(ResourceReaderTest.class.getResourceAsStream("/" + name)) {
                    public int available() {
                        return 1;
                    }

                    public int read(byte[] bytes, int offset, int length) throws IOException {
                        // Limits every bulk read to one byte, for example 4 requested bytes come
                        // back 1 at a time.
                        return super.read(bytes, offset, Math.min(length, 1));
                    }
                };
            }
        };
        check(phone.loadClass("ResourceReader").getConstructor(String.class).newInstance("/frames.bin"));
    }

    private static void check(Object reader) throws Exception {
        // A raw Vector reached by field name, which works whichever loader defined the reader.
        Vector frames = (Vector) reader.getClass().getField("frames").get(reader);
        assertEquals(2, frames.size());
        Object first = frames.elementAt(0);
        assertEquals(2, field(first, "count"));
        Method asShorts = first.getClass().getMethod("asShorts");
        asShorts.setAccessible(true);
        assertArrayEquals(new short[] {300, -2}, (short[]) asShorts.invoke(first));
        Object second = frames.elementAt(1);
        assertEquals(-1, field(second, "count"));
        assertArrayEquals(new byte[] {7}, (byte[]) field(second, "data"));
    }

    /** A member of the local class Frame, which the phone's loader keeps in a package of its own. */
    private static Object field(Object frame, String name) throws Exception {
        Field field = frame.getClass().getField(name);
        field.setAccessible(true);
        return field.get(frame);
    }
}
