/*
 * Dumps a binary CAN log of fixed 21-byte little-endian records, printing only frames whose
 * identifier matches one module and port, tagged by direction and as data or port settings.
 */
package se.obvano.jfs.sandbox.lon.can;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.lib.Utils;
import se.obvano.lib.rdos.RDosTime;
import se.obvano.lib.text.Text;

public final class SocarTest {

  public static void main(String[] args) throws IOException {
    byte[] b = new byte[21];
    byte[] buffer = new byte[8];
    int size;
    FileInputStream fi = new FileInputStream("c:/socarcan.cdd");

    int moduleId = 2;
    int port = 0;
    // For module 2 and port 0 this gives 2<<5 | 0<<2 = 64 (0x40), with the module from bit 5 up
    // and the port from bit 2.
    int filterId = (moduleId << 5) | (port << 2);

    int counter = 1;
    while (fi.read(b) == 21) {
      System.out.print(counter + "- " + Text.bytesToHex(b, new boolean[0]) + " - ");
      counter++;
      ByteBuffer bb = ByteBuffer.wrap(b);
      bb.order(ByteOrder.LITTLE_ENDIAN);

      long timeLsb = bb.getInt();
      long timeMsb = bb.getInt();

      long time = RDosTime.RdosToTimestamp(timeMsb, timeLsb);
      // Shifting the third word right by 18 keeps only its top bits as the identifier.
      int id = bb.getInt() >> 18;
      for (int i = 0; i < 8; i++) {
        buffer[i] = bb.get();
      }
      size = Utils.unsignedInt(bb.get());
      // An exact 10-bit match needs the two lowest bits clear; a match only after masking them
      // (0x41 & 0x3FC = 0x40) prints as port settings.
      if ((id & 0x3FF) == filterId) {
        System.out.print(new Date(time) + ": ");
        if (id >= CanId.FROM_FNS) {
          System.out.print("FNS");
        } else {
          System.out.print("ATG");
        }
        System.out.println(" [" + Text.bytesToHex(buffer, 0, size, false) + "]");
      } else if ((id & 0x3FC) == filterId) {
        System.out.print(new Date(time) + ": ");
        if (id >= CanId.FROM_FNS) {
          System.out.print("FNS PORT SETTINGS");
        } else {
          System.out.print("ATG PORT SETTINGS");
        }
        System.out.println(" [" + Text.bytesToHex(buffer, 0, size, false) + "]");
      }
    }
    fi.close();
  }
}
