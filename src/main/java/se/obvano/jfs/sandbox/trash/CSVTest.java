/*
 * Reads a semicolon-separated event file named by the first argument, replaces each row's numeric
 * event type in the second column with its enum name, and routes the row into one of several
 * category CSV files in the working directory. A fixed array of Entry counters, indexed by numeric
 * type, tallies every row read. Once input is exhausted and all writers are closed, the array is
 * sorted by descending count. Each type seen at least once is then written to allEventsCounted.csv
 * and echoed to stdout, followed by a grand total.
 */
package se.obvano.jfs.sandbox.trash;

import com.opencsv.CSVIterator;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.CSVWriterBuilder;
import com.opencsv.ICSVWriter;
import com.opencsv.exceptions.CsvValidationException;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

public class CSVTest
{
	/**
	 * Per-type tally whose ordering, equality and hash all use count alone, so a sorted array is
	 * ranked by frequency and two entries with the same count compare equal whatever their type.
	 */
	private static final class Entry implements Comparable<Entry> {
		private final EventTypeId eventType;
		private final int eventTypeId;

		private int count;

		/**
		 * The enum is resolved once per id here, so each input row only needs an array index to
		 * find its type; count starts at zero.
		 */
		private Entry(int eventTypeId) {
			this.eventType = EventTypeId.getFromId(eventTypeId);
			this.eventTypeId = eventTypeId;
		}

		private void increase() {
			this.count++;
		}

		private int getCount() {
			return count;
		}

		@NotNull
		public EventTypeId getEventType() {
			return eventType;
		}

		public int getEventTypeId() {
			return eventTypeId;
		}

		@Override
		public int compareTo(@NotNull Entry o) {
			// Reversed subtraction gives descending order: comparing an entry with count 5 to one
			// with count 2 yields 2 - 5 = -3, so the larger count sorts first.
			return o.count - this.count;
		}

		@Override
		public boolean equals(Object obj) {
			return this.count == ((Entry)obj).count;
		}

		@Override
		public int hashCode() {
			return this.count;
		}
	}

	public static void main(String[] args) throws IOException, CsvValidationException
	{
		// The first argument is the input path and must be present, or args[0] throws.
		String eventFileName = args[0];

		File eventFile = new File(eventFileName);

		// Input fields are split on ';', the same separator every writer below uses.
		CSVParser eventParser = new CSVParserBuilder().withSeparator(';').build();
		CSVReader eventReader = new CSVReaderBuilder(new FileReader(eventFile)).withCSVParser(eventParser).build();
		CSVIterator eventIterator = new CSVIterator(eventReader);

		// Slot i holds the counter for numeric type i, so every id in the input must lie in 0..799
		// to index this array.
		Entry[] distribution = new Entry[800];
		for (int i = 0; i < distribution.length; i++) {
			distribution[i] = new Entry(i);
		}

		// Each FileWriter creates or truncates its file here, before any row is read, so every
		// category file exists afterwards even when no row lands in it.
		ICSVWriter eventWriter = new CSVWriterBuilder(new FileWriter("filteredEvents.csv")).withSeparator(';').build();
		ICSVWriter connectionEventWriter = new CSVWriterBuilder(new FileWriter("connectionEvents.csv")).withSeparator(';').build();
		ICSVWriter cardWriter = new CSVWriterBuilder(new FileWriter("cardEvents.csv")).withSeparator(';').build();
		ICSVWriter zeroFillWriter = new CSVWriterBuilder(new FileWriter("zeroFillEvents.csv")).withSeparator(';').build();
		ICSVWriter cisternErrorsWriter = new CSVWriterBuilder(new FileWriter("cisternErrorEvents.csv")).withSeparator(';').build();
		ICSVWriter emergencyStopWriter = new CSVWriterBuilder(new FileWriter("emergencyStopEvents.csv")).withSeparator(';').build();
		ICSVWriter installationWriter = new CSVWriterBuilder(new FileWriter("installationEvents.csv")).withSeparator(';').build();
		ICSVWriter pumpOnlineWriter = new CSVWriterBuilder(new FileWriter("pumpOnlineEvents.csv")).withSeparator(';').build();
		ICSVWriter terminalNotWorkingWriter = new CSVWriterBuilder(new FileWriter("terminalNotWorkingEvents.csv")).withSeparator(';').build();

		ICSVWriter totalsErrorWriter = new CSVWriterBuilder(new FileWriter("totalsErrorEvents.csv")).withSeparator(';').build();
		ICSVWriter pulseErrorWriter = new CSVWriterBuilder(new FileWriter("pulseErrorEvents.csv")).withSeparator(';').build();
		ICSVWriter applicationErrorWriter = new CSVWriterBuilder(new FileWriter("applicationErrorEvents.csv")).withSeparator(';').build();

		ICSVWriter integrityErrorWriter = new CSVWriterBuilder(new FileWriter("integrityErrorEvents.csv")).withSeparator(';').build();

		ICSVWriter cisternFuelLossWriter = new CSVWriterBuilder(new FileWriter("cisternFuelLossEvents.csv")).withSeparator(';').build();

		ICSVWriter fillingIssuesWriter = new CSVWriterBuilder(new FileWriter("fillingIssueEvents.csv")).withSeparator(';').build();

		// Rows are streamed one at a time, and the second column must parse as an int or parseInt
		// throws.
		while (eventIterator.hasNext()) {
			String[] row = eventIterator.next();
			int eventTypeId = Integer.parseInt(row[1]);
			Entry entry = distribution[eventTypeId];
			String eventTypeName = entry.getEventType().name();
			// The row array is changed in place before it is written, so every output file carries
			// type names rather than numeric ids.
			row[1] = eventTypeName;
			// Counting happens before routing, so types dropped by the empty branch below still
			// appear in the report and the total.
			entry.increase();
			// Each row goes to at most one file. Named groups go to their category writer, and the
			// long list ending in an empty block is counted but written nowhere. Any type not
			// named in a case falls to default and lands in filteredEvents.csv.
			switch (entry.getEventType()) {
				case FILLING_INTERRUPTED, FILLING_NOT_SEND_TO_BANK -> fillingIssuesWriter.writeNext(row);
				case CISTERN_POSSIBLE_UNKNOWN_DECREASE_CONTINUE, CISTERN_POSSIBLE_UNKNOWN_DECREASE_DETECTED, CISTERN_UNKNOWN_DECREASE_CONTINUE, CISTERN_UNKNOWN_DECREASE_DETECTED, CISTERN_UNKNOWN_DECREASE_CONTINUE_WITH_PIN, CISTERN_UNKNOWN_DECREASE_DETECTED_WITH_PIN -> cisternFuelLossWriter.writeNext(row);
				case TERMINAL_TRANSACTION_INTEGRITY_ERROR -> integrityErrorWriter.writeNext(row);
				case APPLICATION_ERROR, APPLICATION_CATCHED_ERROR -> applicationErrorWriter.writeNext(row);
				case TERMINA_IN_FUNCTION, TERMINA_OUT_OF_FUNCTION -> terminalNotWorkingWriter.writeNext(row);
				case FILLING_PULSE_DIFFERENCE, PUMP_CLOSED_PULSE_ERRORS, TERMINAL_PULSE_EVENT -> pulseErrorWriter.writeNext(row);
				case TERMINAL_ELECTRONIC_METER_AMOUNT_MISMATCH, TERMINAL_ELECTRONIC_METER_VOLUME_MISMATCH, FILLING_MAJOR_PUMP_DIFFERENCE, FILLING_MINOR_PUMP_DIFFERENCE -> totalsErrorWriter.writeNext(row);
				case PUMP_OFFLINE, PUMP_ONLINE, PUMP_TEMPORARY_OFFLINE, PUMP_TEMPORARY_ONLINE -> pumpOnlineWriter.writeNext(row);
				case TERMINAL_INSTALLATION_DONE, TERMINAL_INSTALLATION_SMART_START, TERMINAL_INSTALLATION_START -> installationWriter.writeNext(row);
				case TERMINAL_CONNECTED, TERMINAL_DISCONNECTED, CONNECTION_ADD, CONNECTION_DELETE -> connectionEventWriter.writeNext(row);
				case TERMINAL_CHIP_CARD_ERROR, TERMINAL_CARD_VALIDATED, TERMINAL_CARD_VALIDATED_WITH_ERROR, CARD_USED_WHEN_BLOCKED, CARD_USED_MULTIPLE_TIMES_LAST_HOUR -> cardWriter.writeNext(row);
				case FILLING_ZERO_VOLUME, TERMINAL_ZERO_FILL, PUMP_CLOSED_ZERO_FILLS -> zeroFillWriter.writeNext(row);
				case CISTERN_PROBE_IS_OFFLINE, CISTERN_PROBE_REPORT_ERROR -> cisternErrorsWriter.writeNext(row);
				case TERMINAL_EMERGENCY_BUTTON_PRESSED, TERMINAL_EMERGENCY_BUTTON_PRESSED_CLEARED -> emergencyStopWriter.writeNext(row);
				case FILE_DOWNLOADED, CARD_ADD, LIMIT_UPDATE_CARD, LIMIT_UPDATE_VALUES, NOTE_ADD, NOTE_UPDATE, TERMINAL_PRICE_HISTORY_ADD, CARD_UPDATE, TERMINAL_PRICE_HISTORY_ADD_PRICE_SET_FROM_POS, TERMINAL_PRICE_HISTORY_ADD_PRICE_AFFECTIVE_FROM_POS, CARD_UN_BLACK, CMS_LEVEL_UPDATE_STATUS, AGENT_ACTIVE, AGENT_CLEARED, AGENT_INACTIVE, AGENT_INACTIVE_STATION_ALL, AGENT_USER_ADD, AGENT_USER_CHECKED, AGENT_USER_SET, AGENT_INACTIVE_TERMINAL_ALL, NOTIFY_AGENT_ADD, NOTIFY_AGENT_DELETE, NOTIFY_AGENT_FILTER_SET, NOTIFY_AGENT_RECORD_DELALY, NOTIFY_AGENT_UPDATE, TRIGGER_AGENT_ADD, TRIGGER_AGENT_DELETE, TRIGGER_AGENT_UPDATE, TERMINAL_LOG_ADD, CISTERN_UPDATE_FLOW, CONNECTION_ACCESS_KEY_USED, CONNECTION_SYSTEM_ACCESS_KEY_USED, WORK_TERMINAL_CARD_DONE, WORK_TERMINAL_UPDATE_PRICE_ON_TERMINAL, TERMINAL_PRICE_HISTORY_ADD_PRICE_SENT_FROM_TAP_NET, SESSION_NEW,
						WORK_LOCK, WORK_RUN, WORK_SUCCESS, USER_LOGIN_OK, WORK_TERMINAL_REQUEST_CARD_READER_INFORMATION, WORK_TERMINAL_REQUEST_CASH_INFORMATION, WORK_TERMINAL_REQUEST_INFORMATION, WORK_TERMINAL_REQUEST_KEYBOARD_INFORMATION, WORK_TERMINAL_REQUEST_NOTE_READER_INFORMATION, WORK_TERMINAL_REQUEST_PAYMENT_INFORMATION, WORK_TERMINAL_REQUEST_PRICE_DISPLAY_INFORMATION, WORK_TERMINAL_REQUEST_PUMP_STATUS, WORK_TERMINAL_REQUEST_RECEIPT_INFORMATION, WORK_TERMINAL_UPDATE_PRICE_DISPLAYS_ON_TERMINAL, MAIL_ADD, MAIL_DONE, REPORT_CREATED, SCRIPT_COMPILED, SCRIPT_RUNNED, WORK_TRIGGER_WAITING,
						USER_SENT_SMS, USER_SENT_E_MAIL, STATION_NOTE_ADD, TERMINAL_PRICE_HISTORY_ADD_PRICE_ASKED_BY_TERMINAL -> {}
				default -> eventWriter.writeNext(row);
			}
		}
		// All writers are closed before the report is built, which flushes any rows still buffered
		// in the CSV writers to their files.
		eventReader.close();
		for (ICSVWriter writer : new ICSVWriter[]{eventWriter, connectionEventWriter, cardWriter, zeroFillWriter, cisternErrorsWriter, emergencyStopWriter, installationWriter, pumpOnlineWriter, terminalNotWorkingWriter, totalsErrorWriter, pulseErrorWriter, applicationErrorWriter, integrityErrorWriter, cisternFuelLossWriter, fillingIssuesWriter}) {
			writer.close();
		}

		// Sorting reorders the array by descending count, so an index no longer equals a type id.
		// Arrays.sort on objects is stable, so types with equal counts keep ascending id order.
		Arrays.sort(distribution);

		ICSVWriter allEventsCountedWriter = new CSVWriterBuilder(new FileWriter("allEventsCounted.csv")).withSeparator(';').build();

		// Sums every counted row, including rows of types that were written to no category file.
		int totalCount = 0;
		for (int i = 0; i < distribution.length; i++) {
			// Types with a zero count are skipped, so only ids that actually occurred are
			// reported.
			if (distribution[i].getCount() > 0) {
				Entry entry = distribution[i];
				totalCount += entry.getCount();
				// The type is taken from the entry itself rather than from i, because sorting
				// broke the index-to-id mapping.
				EventTypeId eventTypeId = entry.getEventType();
				// Each report row holds the type's string form and its count, and the same pair is
				// printed to stdout in the same ';' format.
				allEventsCountedWriter.writeNext(new String[]{"" + eventTypeId, "" + entry.count});
				System.out.println(String.format("%s;%d", eventTypeId, entry.count));
			}
		}

		allEventsCountedWriter.close();

		System.out.println("Total included events: " + totalCount);
	}
}
