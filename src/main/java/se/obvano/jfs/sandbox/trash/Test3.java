/*
 * Reads up to 512 bytes of test.data from the working directory into a heap buffer, then prints
 * the count read and a hex dump of all 512 buffer bytes. It then prints seven digests of that
 * buffer, from MD2 to SHA-512.
 */
package se.obvano.jfs.sandbox.trash;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.NoSuchAlgorithmException;

import se.obvano.lib.integrity.Hash;
import se.obvano.lib.text.Text;

public final class Test3 {

    public static void main(String[] args) throws IOException, InterruptedException, NoSuchAlgorithmException
    {
        ByteBuffer buf = ByteBuffer.allocate(512);

        try {
            RandomAccessFile raf = new RandomAccessFile("test.data", "r");
            FileChannel fc = raf.getChannel();
            // This is a single channel read; afterwards buf.position() is the number of bytes it
            // stored, and any bytes past that stay zero from allocate.
            fc.read(buf);
            fc.close();
            raf.close();

            System.out.println("It worked! Read bytes: "+  buf.position());
            System.out.println(Text.bytesToHex(buf.array(), 0, 512, false));

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The digests cover the whole 512-byte array, not just the bytes read, and they still run
        // if opening or reading the file failed above.
        byte[] sum = Hash.md2(buf.array());
        System.out.println("MD2: " + Text.bytesToHex(sum, 0, sum.length, false));

        sum = Hash.md5(buf.array());
        System.out.println("MD5: " + Text.bytesToHex(sum, 0, sum.length, false));

        sum = Hash.sha1(buf.array());
        System.out.println("SHA-1: " + Text.bytesToHex(sum, 0, sum.length, false));

        sum = Hash.sha224(buf.array());
        System.out.println("SHA-224: " + Text.bytesToHex(sum, 0, sum.length, false));
        sum = Hash.sha256(buf.array());
        System.out.println("SHA-256: " + Text.bytesToHex(sum, 0, sum.length, false));

        sum = Hash.sha384(buf.array());
        System.out.println("SHA-384: " + Text.bytesToHex(sum, 0, sum.length, false));

        sum = Hash.sha512(buf.array());
        System.out.println("SHA-512: " + Text.bytesToHex(sum, 0, sum.length, false));

        System.out.println("hej");
    }
}
