import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class ResourceReaderTest {

    @Test
    public void framesAreReadWithTheirCountAndLittleEndianData() throws Exception {
        ResourceReader reader = new ResourceReader("/frames.bin");
        assertEquals(2, reader.frames.size());
        Object first = reader.frames.elementAt(0);
        assertEquals(2, first.getClass().getField("count").getInt(first));
        assertArrayEquals(new short[] {300, -2}, (short[]) first.getClass().getMethod("asShorts").invoke(first));
        Object second = reader.frames.elementAt(1);
        assertEquals(-1, second.getClass().getField("count").getInt(second));
        assertArrayEquals(new byte[] {7}, (byte[]) second.getClass().getField("data").get(second));
    }
}
