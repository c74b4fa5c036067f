package stubs;

import java.io.IOException;
import java.io.RandomAccessFile;

import se.obvano.jfs.fns.communication.FuelPointMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2DataMessage;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Message;
import se.obvano.jfs.fns.communication.dart.level2.DartLvl2Parser;
import se.obvano.jfs.fns.communication.dart.level3.DartLvl3Message;
import se.obvano.jfs.fns.communication.dart.level3.master.DartEotMsg;

/**
 * Stand-in for a DART pump on a serial line (here one end of a socat pty pair). It answers each
 * poll of its address with its pending status report (DC1) or an EOT, acknowledges each data
 * frame, and carries out the pump commands (CD1) and price updates (CD5) it gets: a price update
 * takes it from "not programmed" to RESET, CD1 RESET / AUTHORIZE / STOP / SWITCH OFF change its
 * status and RETURN STATUS asks for a report. A status report is sent again until acknowledged.
 * The line is opened as a file, so its settings are the pty's own (socat's raw mode); the stand-in
 * ends when the other end of the line goes away.
 * Usage: stubs.DartPumpStandIn port [address, default 80 = 0x50]
 */
public final class DartPumpStandIn
{
	private final RandomAccessFile	port;
	private final byte			address;
	private int					status;			// DC1 status, 0 = pump not programmed
	private boolean				reportPending	= true;
	private int					blockNumber;
	private int					lastMasterBlock	= -1;

	private DartPumpStandIn(final RandomAccessFile port, final byte address)
	{
		this.port = port;
		this.address = address;
	}

	public static void main(final String[] args) throws IOException
	{
		final RandomAccessFile port = new RandomAccessFile(args[0], "rw");
		final DartPumpStandIn pump = new DartPumpStandIn(port, (byte) (args.length > 1 ? Integer.decode(args[1]) : 0x50));
		System.out.println("DART pump 0x" + Integer.toHexString(pump.address & 0xFF) + " on " + args[0]);
		final DartLvl2Parser parser = new DartLvl2Parser();
		int value;
		try
		{
			while ((value = port.read()) >= 0)
			{
				final DartLvl2Message frame = parser.parse(-1, (byte) value);
				if (frame != null && frame.getAddress() == pump.address)
				{
					pump.handle(frame);
				}
			}
		}
		catch (IOException e)
		{
			// A pty reports the loss of its other end as an I/O error.
			System.out.println("Line closed: " + e.getMessage());
		}
	}

	private void handle(final DartLvl2Message frame) throws IOException
	{
		switch (frame.getKind())
		{
			case DartLvl2Message.POLL:
				answerPoll(frame);
				break;
			case DartLvl2Message.DATA:
				send(frame, DartLvl2Message.create(-1, address, DartLvl2Message.ACK | frame.getBlockNumber(), new byte[0]));
				// A block the master sends again because our ACK got lost is carried out once only.
				if (frame.getBlockNumber() != lastMasterBlock)
				{
					lastMasterBlock = frame.getBlockNumber();
					for (final FuelPointMessage message : ((DartLvl2DataMessage) frame).getLvl3Messages())
					{
						execute((DartLvl3Message) message);
					}
				}
				break;
			case DartLvl2Message.ACKPOLL:
				acknowledged(frame);
				answerPoll(frame);
				break;
			case DartLvl2Message.ACK:
				acknowledged(frame);
				break;
			default:
				// A NAK: the pending report goes out again at the next poll.
				System.out.println(frame);
		}
	}

	private void acknowledged(final DartLvl2Message frame)
	{
		if (reportPending && frame.getBlockNumber() == blockNumber)
		{
			reportPending = false;
			blockNumber = (blockNumber + 1) & 0x0F;
		}
	}

	private void answerPoll(final DartLvl2Message poll) throws IOException
	{
		if (reportPending)
		{
			send(poll, DartLvl2DataMessage.create(-1, address, blockNumber,
					new DartLvl3Message(DartLvl3Message.PUMP_STATUS, new byte[]{(byte) status})));
		}
		else
		{
			send(poll, new DartEotMsg(-1, address, blockNumber));
		}
	}

	private void execute(final DartLvl3Message message)
	{
		final byte[] data = message.getData();
		if (message.getTransaction() == 5 && status == 0)
		{
			status = 1;
		}
		else if (message.getTransaction() == 1 && data.length == 1)
		{
			switch (data[0])
			{
				case 5:		// RESET
					status = status == 0 ? 0 : 1;
					break;
				case 6:		// AUTHORIZE
					status = status == 1 ? 2 : status;
					break;
				case 8:		// STOP
					status = status == 4 ? 5 : status == 2 ? 1 : status;
					break;
				case 0x0A:	// SWITCH OFF
					status = 7;
					break;
				default:	// 0 = RETURN STATUS; other requests are answered with the status too
			}
		}
		else
		{
			return;
		}
		reportPending = true;
	}

	private void send(final DartLvl2Message received, final DartLvl2Message answer) throws IOException
	{
		port.write(answer.getAsBytes());
		System.out.println(received + " -> " + answer);
	}
}
