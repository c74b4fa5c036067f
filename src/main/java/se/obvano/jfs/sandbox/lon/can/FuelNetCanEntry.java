/*
 * Base of the decoded CAN records: it holds a timestamp, the id and the payload, and its static
 * factory picks the subclass from the id's two low bits. The id packs the module in bits 5-9, the
 * port in bits 2-4 and the message type in bits 0-1. The getters extract these fields, and the
 * helpers format the time, direction and raw-hex columns printed beside each subclass's toString.
 */
package se.obvano.jfs.sandbox.lon.can;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;

import se.obvano.jfs.hwbase.can.CanId;
import se.obvano.lib.Utils;
import se.obvano.lib.text.Text;

public abstract class FuelNetCanEntry {
    private final   SimpleDateFormat    dateFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private final   long   timeStamp;
    private final   int    canId;
    private final @NotNull byte[]  data;

    protected FuelNetCanEntry(final long timeStamp, final int canId, final @NotNull byte[] data) {
        this.timeStamp = timeStamp;
        this.canId = canId;
        this.data = data;
    }
    /**
     * Copies data[start, start+len) into a fresh array, so the entry does not share the caller's
     * buffer.
     */
    public static @NotNull FuelNetCanEntry createFromData(final long timestamp, final int canId, final @NotNull byte[] data, final int start, final int len) {
        byte[] dataOut = new byte[len];
        System.arraycopy(data,start,dataOut,0,len);
        return createFromData(timestamp, canId, dataOut);
    }
    public static @NotNull FuelNetCanEntry createFromData(final long timestamp, final int canId, final @NotNull byte[] data) {
        switch(FuelNetCanMsgType.getByCanId(canId)) {
            case DATA: return FuelNetDataCanEntry.createFromData(timestamp, canId, data);
            case PORT_CMD: return FuelNetPortCmdCanEntry.createFromData(timestamp, canId, data);
            case MODULE_CMD: return FuelNetModCmdCanEntry.createFromData(timestamp, canId, data);
            case FIRMWARE_DATA:
            default: return FuelNetFWDataCanEntry.createFromData(timestamp, canId, data);
        }
    }

    public int getModuleId() {
        // Example: id 0x1A5 masked with 0x3E0 gives 0x1A0, and shifting right by 5 gives module
        // 13.
        return (canId & 0b1_1111_00000)>>5;
    }

    /**
     *
     * @return port number, 1-8
     */
    public int getPort() {
        // The three port bits hold 0-7 and are shown as 1-8; id 0x1A5 has bits 2-4 equal to 1, so
        // it is port 2.
        return 1+((canId & 0b11100)>>2);
    }

    public @NotNull FuelNetCanMsgType getType() {
        return FuelNetCanMsgType.getByCanId(canId);
    }

    public boolean isFromFns() {
        return canId>=CanId.FROM_FNS;
    }

    protected @NotNull String prefix() {
        Date date = new Date(timeStamp);
        String time = dateFormatter.format(date);
        String mod;
        // Port 8 (bits 2-4 all set) shows the module alone; any other port adds a suffix, e.g.
        // MOD_13.2.
        if(getPort()==8) {
            mod = String.format("MOD_%02d", getModuleId());
        } else {
            mod = String.format("MOD_%02d.%1d", getModuleId(), getPort());
        }
        String dir = isFromFns()?"FNS->"+mod:mod+"->FNS";
        return String.format("%-23s %-13s", time, dir);
    }

    protected @NotNull String time() {
        Date date = new Date(timeStamp);
        return String.format("%-23s", dateFormatter.format(date));
    }

    protected @NotNull String rawHex() {
        return String.format("<(%-2s) [%-23s]>", Text.byteToHex(Utils.unsignedByte(canId)), Text.bytesToHex(data));
    }

    protected @NotNull byte[] getData() {
        return data;
    }
}
