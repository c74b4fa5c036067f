/*
 * Reads the same 21-byte little-endian CAN log records, decodes each into a FuelNetCanEntry and
 * prints one line per record with the time, an optional hex payload and a module label showing
 * direction.
 */
package se.obvano.jfs.sandbox.lon.lonana;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import se.obvano.jfs.sandbox.lon.can.FuelNetCanEntry;
import se.obvano.lib.Utils;
import se.obvano.lib.rdos.RDosTime;
import se.obvano.lib.text.Text;

public final class RdosLonAnalyzer {

  public static void main(final String[] args) throws IOException {
    byte[] b = new byte[21];
    byte[] buffer = new byte[8];
    int size = 0;
    FileInputStream fi = new FileInputStream("c:/socarcan.cdd");
    boolean dumphex = true;

    while (fi.read(b) == 21) {
      ByteBuffer loggData = ByteBuffer.wrap(b);
      loggData.order(ByteOrder.LITTLE_ENDIAN);
      long timeLsb = loggData.getInt();
      long timeMsb = loggData.getInt();

      long time = RDosTime.RdosToTimestamp(timeMsb, timeLsb);
      // Only the bits above bit 17 of the third word form the identifier passed on.
      int id = loggData.getInt() >> 18;
      for (int i = 0; i < 8; i++) {
        buffer[i] = loggData.get();
      }
      size = Utils.unsignedInt(loggData.get());
      // The buffer is reused for every record, and only its first size bytes are handed over.
      FuelNetCanEntry entry = FuelNetCanEntry.createFromData(time, id, buffer, 0, size);
      // For module 3 the label becomes "FNS->MOD_03" for frames from FNS and "MOD_03->FNS"
      // otherwise.
      String mod = String.format("MOD_%02d", entry.getModuleId());
      if (entry.isFromFns()) {
        mod = "FNS->" + mod;
      } else {
        mod += "->FNS";
      }

      // With dumphex set, the payload bytes print in hex before the module.
      System.out.println(time + " " + (dumphex ?
          Text.bytesToHex(buffer, 0, size, true) + " " : " ") + mod + " " + entry);
    }
    fi.close();

  }
}
