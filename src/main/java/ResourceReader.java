/*
 * Parses a resource stream into a Vector of frames, each holding a count and a raw byte block.
 * Each frame record is a 4-byte big-endian count, 4 ignored bytes, a 4-byte little-endian length
 * and that many data bytes, repeated until the stream ends. A frame's bytes can be turned into
 * arrays of signed 16-bit little-endian values. A read error stops parsing, and the frames read so
 * far are kept.
 */
import java.io.DataInputStream;
import java.util.Vector;

public final class ResourceReader {

    /**
     * Frames in file order, filled only by the constructor.
     */
    public Vector frames=new Vector();

    public ResourceReader(String name) {
        try {
            DataInputStream stream=new DataInputStream(getClass().getResourceAsStream(name));
            byte[] block=new byte[4];
            // A frame follows while its count's first byte can be read
            while (stream.read(block,0,1)==1) {
                // Declared inside the loop, with one instance per frame. The conversions pair
                // bytes i*2 and i*2+1, so an odd trailing byte is ignored.
                final class Frame {
                    public int count=0;
                    public byte[] data=null;

                    public final short[] asShorts() {
                        short[] array=null;
                        try {
                            array=new short[data.length/2];
                            byte[] bytes=new byte[2];
                            for (int i=0;i<array.length;i++) {
                                bytes[0]=data[i*2];
                                bytes[1]=data[i*2+1];
                                array[i]=readShort(bytes);
                            }
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                        }
                        return array;
                    }

                    /**
                     * Same conversion as asShorts, giving asInvertedShorts a newly built array to
                     * modify.
                     */
                    private short[] asShortsCopy() {
                        short[] array=null;
                        try {
                            array=new short[data.length/2];
                            byte[] bytes=new byte[2];
                            for (int i=0;i<array.length;i++) {
                                bytes[0]=data[i*2];
                                bytes[1]=data[i*2+1];
                                array[i]=readShort(bytes);
                            }
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                        }
                        return array;
                    }

                    /**
                     * Returns one 3 for each whole group of three input values; for example, 7
                     * values give {3, 3}. The contents of bursts are never read.
                     */
                    public int[] createThirds(int[] bursts) {
                        int[] thirds=new int[bursts.length/3];
                        for (int i=0;i<thirds.length;i++) thirds[i]=3;
                        return thirds;
                    }

                    /**
                     * Walks the values as pairs: the second of each pair becomes 1000 minus
                     * itself, so 250 becomes 750, while the first stays unchanged.
                     */
                    public final short[] asInvertedShorts() {
                        short[] array=asShortsCopy();
                        for (int i=0;i<array.length;i+=2) {
                            array[i+1]=(short)(1000-array[i+1]);
                        }
                        return array;
                    }

                    /**
                     * Same values as asShorts, widened to int, so negative values stay negative.
                     */
                    public final int[] asInts() {
                        int[] array=null;
                        try {
                            array=new int[data.length/2];
                            byte[] bytes=new byte[2];
                            for (int i=0;i<array.length;i++) {
                                bytes[0]=data[i*2];
                                bytes[1]=data[i*2+1];
                                array[i]=readShort(bytes);
                            }
                        }
                        catch (Exception err) {
                            err.printStackTrace();
                        }
                        return array;
                    }
                };
                Frame frame=new Frame();
                // block[0] already holds the byte read by the loop test, and these three bytes
                // complete the big-endian count.
                stream.readFully(block,1,3);
                frame.count=readInt(block);
                // Skip an unused field
                stream.readFully(block);
                // These four bytes reuse block and are the data length decoded below.
                stream.readFully(block);
                // Read the frame size
                int resourceSize=readLittleEndianInt(block);
                // Read the frame data
                frame.data=new byte[resourceSize];
                stream.readFully(frame.data);
                frames.addElement(frame);
            }
            stream.close();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Big-endian; only the top byte keeps its sign, so {0, 0, 1, 0} gives 256 and four 0xFF bytes
     * give -1.
     */
    public static final int readInt(byte[] data) {
        return (data[0]<<24)|((data[1]&0xFF)<<16)|((data[2]&0xFF)<<8)|(data[3]&0xFF);
    }

    /**
     * Little-endian counterpart of readInt; for example, {0x10, 0, 0, 0} gives 16.
     */
    private static int readLittleEndianInt(byte[] data) {
        return (data[3]<<24)|((data[2]&0xFF)<<16)|((data[1]&0xFF)<<8)|(data[0]&0xFF);
    }

    /**
     * Little-endian signed 16 bits: {0x34, 0x12} gives 0x1234, and {0x00, 0x80} gives -32768 after
     * the cast.
     */
    public static final short readShort(byte[] data) {
        return (short)(((data[1]&0xFF)<<8)|(data[0]&0xFF));
    }

}
