/*
 * Persists Lukkari timetables in two forms: a binary record in an RMS record store named after the
 * timetable, and a semicolon-separated text format that is imported from a URL and uploaded by
 * HTTP POST. Side stores whose names start with '.' keep the default store name and the download
 * and upload URLs, each as one UTF string record, and listStoreNames hides them. Loading resets
 * the target grid first, and saving deletes and recreates the store so that it holds one record.
 * In both formats, cells refer to lessons by their position in the list returned by getLessons.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class LessonStorage {

	// Store names

	protected static final String DEFAULT_STORE = ".default";
	protected static final String DEFAULT_URL_STORE = ".default_url";
	protected static final String UPLOAD_URL_STORE = ".default_upload_url";
	protected static final String LIST_SUFFIX = ".lukkari_list";

	// Padding text

	protected static String pad(String s, int len) {
		// Pads with trailing spaces up to len; a longer s comes back unchanged, e.g. pad("ab", 4)
		// gives "ab  ".
		StringBuffer res = new StringBuffer(s);
		for (int i = len - s.length(); i > 0; i -= 1)
			res.append(' ');
		return res.toString();
	}

	// Stores

	// List the available stores
	public static String[] listStoreNames() {
		// listStoreNames of RecordStore gives null when the MIDlet owns no stores, and then this
		// method returns null rather than an empty array.
		String[] rawlist = RecordStore.listRecordStores();
		String[] list = null;
		if (rawlist != null) {
			int j = 0;
			String[] l2 = new String[rawlist.length];
			for (int i = 0; i < rawlist.length; i += 1) {
				// Hide the special stores
				if (!rawlist[i].startsWith("."))
					l2[j++] = rawlist[i];
			}
			// Shrinks the buffer to the j visible names.
			list = new String[j];
			System.arraycopy(l2, 0, list, 0, j);
		}
		return list;
	}

	// Server directory listing
	public static String[] downloadList(String urlText) {
		urlText += "/" + LIST_SUFFIX;

		try {
			HttpConnection conn = (HttpConnection) Connector.open(urlText);
			if (conn == null)
				return null;
			InputStream input = conn.openInputStream();
			try {
				// Any 2xx status counts as success and the body is split into names by readLines;
				// other statuses or an IOException give null.
				if (conn.getResponseCode() / 100 == 2)
					return readLines(input);
				return null;
			} finally {
				if (input != null)
					input.close();
				if (conn != null)
					conn.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static void deleteStore(String name) {
		try {
			// A missing store raises RecordStoreNotFoundException, a RecordStoreException, which
			// is ignored so callers can delete before creating.
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	// Save file operations

	// Record format:
	// 1. Lessons (type, code, room, teacher, note, color), ended by a type of -1
	// 2. For each day and period, the lesson indices of the cell, ended by -1
	public static boolean loadFromStore(Lukkari lukkari, String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);

			// Read the data
			byte[] data = store.enumerateRecords(null, null, false).nextRecord();
			ByteArrayInputStream dbs = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(dbs);

			// Clears the list and grid before reading, so a read that fails midway leaves only the
			// lessons and cells read so far.
			lukkari.resetGrid();
			lukkari.setStoreName(name);

			// Load the lessons
			while (true) {
				Lesson l = new Lesson();
				l.setType(input.readInt());
				// A type of -1 is the end marker written by saveStore, not a lesson.
				if (l.getType() == -1)
					break;
				l.setCode(input.readUTF());
				l.setRoom(input.readUTF());
				l.setTeacher(input.readUTF());
				l.setNote(input.readUTF());
				l.setColor(input.readInt());
				lukkari.addLesson(l);
			}

			// Snapshot in list order; the byte indices below are positions in it, e.g. bytes 1, 0,
			// -1 give a cell holding the second and then the first lesson.
			Vector codes = lukkari.getLessons();

			// Load timetable
			for (int i = 0; i < Lukkari.getDayCount(); i += 1) {
				for (int j = 0; j < Lukkari.getPeriodCount(); j += 1) {
					Vector cvec = new Vector();
					while (true) {
						byte index = input.readByte();
						if (index == -1)
							break;
						cvec.addElement(codes.elementAt(index));
					}
					// setCell keeps only lessons in the list, which every lesson here is.
					lukkari.setCell(i, j, cvec);
				}
			}

			store.closeRecordStore();
			return true;
		} catch (RecordStoreException re) {
			return false;
		} catch (IOException ie) {
			return false;
		}
	}

	// Store strings
	private static String readStoreString(String file, String def) {
		// Returns def whenever the store is missing, empty or unreadable.
		String value = def;
		try {
			RecordStore store = RecordStore.openRecordStore(file, false);
			byte[] data = store.enumerateRecords(null, null, false).nextRecord();
			ByteArrayInputStream dbs = new ByteArrayInputStream(data);
			DataInputStream input = new DataInputStream(dbs);
			value = input.readUTF();
			store.closeRecordStore();
		} catch (RecordStoreException re) {} 
		catch (IOException ie) {}
		return value;
	}

	private static void writeStoreString(String file, String value) {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			// Deleting first leaves a single record, the one readStoreString reads.
			deleteStore(file);
			RecordStore store = RecordStore.openRecordStore(file, true);
			output.writeUTF(value);
			byte[] data = bos.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException re) {} 
		catch (IOException ie) {}
	}

	public static String getDefaultName() {
		return readStoreString(DEFAULT_STORE, "Lukkari");
	}

	public static void setDefaultName(String def) {
		writeStoreString(DEFAULT_STORE, def);
	}

	public static String getDefaultUrl() {
		return readStoreString(DEFAULT_URL_STORE, "http://");
	}

	public static void setDefaultUrl(String def) {
		writeStoreString(DEFAULT_URL_STORE, def);
	}

	public static String getUploadUrl() {
		return readStoreString(UPLOAD_URL_STORE, "http://");
	}

	public static void setUploadUrl(String def) {
		writeStoreString(UPLOAD_URL_STORE, def);
	}

	public static boolean saveStore(Lukkari lukkari) {
		try {
			// Deleting first makes the new store hold only this one record, which loadFromStore
			// reads back.
			deleteStore(lukkari.getStoreName());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bos);
			RecordStore store = RecordStore.openRecordStore(lukkari.getStoreName(), true);

			// This one snapshot fixes the lesson order for both the lesson section and the cell
			// indices.
			Vector codes = lukkari.getLessons();

			// First write the lessons
			Enumeration e = codes.elements();
			while (e.hasMoreElements()) {
				Lesson l = (Lesson) e.nextElement();
				output.writeInt(l.getType());
				output.writeUTF(l.getCode());
				output.writeUTF(l.getRoom());
				output.writeUTF(l.getTeacher());
				output.writeUTF(l.getNote());
				output.writeInt(l.getColor());
			}
			// Written as an int so it is read back in the type position, where loadFromStore stops
			// on -1.
			output.writeInt(-1); // delimiter

			// Next, write the slots in order as indices
			for (int i = 0; i < Lukkari.getDayCount(); i += 1) {
				for (int j = 0; j < Lukkari.getPeriodCount(); j += 1) {
					// Each cell becomes its lesson indices as single bytes followed by a -1 byte;
					// an empty cell is just -1.
					e = lukkari.getCell(i, j).elements();
					while (e.hasMoreElements())
						output.writeByte(codes.indexOf(e.nextElement()));
					output.writeByte(-1);
				}
			}

			byte[] data = bos.toByteArray();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
			return true;
		} catch (RecordStoreException re) {
			return false;
		} catch (IOException ie) {
			return false;
		}
	}


	///// Text format /////
	//
	// Abstract format (separator ';', newline delimiter '\n')
	//
	// Rows are preceded by a command indicator as follows:
	//
	// lukkari;version
	//   Version identification, written as the first line.
	//
	// c;type;color;code;room;teacher;note
	//   Basic definition for a lesson slot. This must be before
	//   any reference to this lesson slot.
	//
	// n;text
	//   The name of the timetable.
	//
	// s;period;day_1;day_2;...;day_5
	//   Timetable grid definition by direct reference to the lesson indices,
	//   separated by ',' within a day.
	//
	/////////////////////
	private static boolean applyLine(Lukkari lukkari, Vector fields) {
		// An empty field list, from a blank line, is ignored and counts as success.
		if (fields.size() > 0) { 
			// Unknown line types, including the lukkari version row, fall through and return true.
			String line_type = (String) fields.elementAt(0);
			// In case of errors, we try to fail gracefully
			if (line_type.equals("c")) { // Basic definition c;type;color;code;room;teacher;note
				// A missing field drops this lesson but reading goes on; a non-numeric type or
				// colour aborts the whole read.
				try {
					Lesson l = new Lesson();
					l.setType(Integer.parseInt((String) fields.elementAt(1)));
					l.setColor(Integer.parseInt((String) fields.elementAt(2)));
					l.setCode((String) fields.elementAt(3));
					l.setRoom((String) fields.elementAt(4));
					l.setTeacher((String) fields.elementAt(5));
					l.setNote((String) fields.elementAt(6));
					lukkari.addLesson(l);
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
					return false; // invalid input
				}
			} else if (line_type.equals("n")) { // n;name
				// A row with no name keeps the current name.
				try {
					lukkari.setStoreName((String) fields.elementAt(1));
				} catch (ArrayIndexOutOfBoundsException e) {
				} catch (NumberFormatException e) {
					return false; // invalid input
				}
			} else if (line_type.equals("s")) { // s;period;days[5];2,5,2;...
				try {
					Vector slot;
					String str;
					// An unparsable or out-of-range period aborts the read; periods count from 0.
					int period = Integer.parseInt((String) fields.elementAt(1));
					if (period < 0 || period >= Lukkari.getPeriodCount())
						return false; // invalid input
					for (int i = 0; i < Lukkari.getDayCount(); i += 1) {
						slot = new Vector();
						try {
							// Example: s;3;0,2;;1 gives day 0 lessons 0 and 2, day 1 nothing, day
							// 2 lesson 1, and days 3 and 4 nothing, because their missing fields
							// raise a caught ArrayIndexOutOfBoundsException.
							String value = ((String) fields.elementAt(2 + i)).trim();
							str = "";
							// Runs one step past the end so that the last number, which has no
							// trailing comma, is parsed too.
							for (int j = 0; j <= value.length(); j += 1) { 
								if (j == value.length() || value.charAt(j) == ',') {
									int code = Integer.parseInt(str);
									str = "";
									slot.addElement(lukkari.getLessons().elementAt(code));
								} else str += value.charAt(j);
							}
						} catch (NumberFormatException e) { 
						} catch (ArrayIndexOutOfBoundsException e) { }
						// Reached for every day even after an error; a bad number or an index
						// outside the list stops that day early but keeps the lessons added before
						// it.
						lukkari.setCell(i, period, slot);
					}
				} catch (NumberFormatException e) {
					return false; // invalid input
				}
			}
		}
		return true;
	}

	// Write in text format (see applyLine())
	public static void writeListText(Lukkari lukkari, OutputStream out) {
		PrintStream output = new PrintStream(out);
		Enumeration e = lukkari.getLessons().elements();
		// The first row carries the MIDlet-Version attribute; every c row precedes the s rows that
		// index it, as applyLine needs.
		output.println("lukkari;" + lukkari.getAppProperty("MIDlet-Version")); 
		output.println("n;" + lukkari.getStoreName());
		while (e.hasMoreElements()) {
			Lesson l = (Lesson) e.nextElement();
			output.println("c;" + l.getType() + ";" + l.getColor() + ";" + l.getCode() + ";"
					+ l.getRoom() + ";" + l.getTeacher() + ";" + l.getNote());
		}
		// One s row per period with all days separated by ';', e.g. lessons 0 and 2 on day 0 only,
		// in period 3, give s;3;0,2;;;;
		for (int j = 0; j < Lukkari.getPeriodCount(); j += 1) {
			output.print("s;" + j + ";");
			for (int i = 0; i < Lukkari.getDayCount(); i += 1) {
				e = lukkari.getCell(i, j).elements();
				while (e.hasMoreElements()) {
					Lesson l = (Lesson) e.nextElement();
					int code = lukkari.getLessons().indexOf(l);
					// Lessons missing from the list are skipped.
					if (code >= 0) {
						output.print(code);
						if (e.hasMoreElements())
							output.print(",");
					}
				}
				if (i < Lukkari.getDayCount() - 1)
					output.print(";");
			}
			output.println("");
		}
	}

	// Read from text format (see applyLine())
	public static boolean readListText(Lukkari lukkari, InputStream in) {
		Vector fields = new Vector();
		String str = "";
		InputStreamReader input = new InputStreamReader(in);
		int c;

		// Clears existing lessons and cells first, so import replaces the timetable rather than
		// merging.
		lukkari.resetGrid();

		try {
			// Collects fields until '\n' hands the row to applyLine; trim also strips a '\r' from
			// CRLF line ends, and characters after the last '\n' are never applied.
			while ((c = input.read()) != -1) { // -1 means EOF
				switch ((char)c) {
				case '\n':
					fields.addElement(str.trim());
					str = "";
					// A false from applyLine stops reading at once, leaving the rows applied so
					// far.
					if (!applyLine(lukkari, fields))
						return false;
					fields.removeAllElements();
					break;
				case ';':
					fields.addElement(str.trim());
					str = "";
					break;
				default:
					str += (char)c;
					break;
				}
			}
		} catch (IOException ie) {
			return false;
		}
		return true;
	}

	// Split the input at ';' and '\n' into non-empty trimmed fields
	public static String[] readLines(InputStream in) {
		Vector lines = new Vector();
		String str = "";
		InputStreamReader input = new InputStreamReader(in);
		int c;

		try {
			while ((c = input.read()) != -1) { // -1 means EOF
				switch ((char)c) {
				case '\n':
					// Blank stretches such as ';;' or an empty line add nothing; text after the
					// last separator is dropped.
					if (str.length() > 0)
						lines.addElement(str.trim());
					str = "";
					break;
				case ';':
					if (str.length() > 0)
						lines.addElement(str.trim());
					str = "";
					break;
				default:
					str += (char)c;
					break;
				}
			}
		} catch (IOException ie) {
			return null;
		}

		// Copies the Vector into an array of exactly its size; with no fields this is an empty
		// array, not null.
		Enumeration e = lines.elements();
		String array[] = new String[lines.size()];
		int i = 0;
		while (e.hasMoreElements())
			array[i++] = (String) e.nextElement();

		return array;
	}

	// Import and export

	public static boolean importFromUrl(Lukkari lukkari, String urlText) {
		try {
			// Any URL that Connector can open as a stream works here; the text is parsed by
			// readListText.
			StreamConnection conn = (StreamConnection) Connector.open(urlText);
			if (conn == null)
				return false;
			InputStream input = conn.openInputStream();
			try {
				return readListText(lukkari, input);
			} finally {
				// Closes the stream and connection whether parsing succeeds, fails or throws.
				if (input != null)
					input.close();
				if (conn != null)
					conn.close();
			}
		} catch (IOException e) {
			return false;
		}
	}

	// Create a multipart/form-data HTTP POST
	public static boolean uploadTo(Lukkari lukkari, String urlText) {
		HttpConnection conn = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream input = null;
		OutputStream output = null;
		if (!urlText.endsWith("/"))
			urlText += "/";
		// The trailer is CRLF, '--', the boundary, '--', CRLF: substring(4, length-4) of this
		// 16-character string yields the boundary ---8<---, and the header's first line is '--'
		// plus that boundary.
		String trailer = "\r\n-----8<-----\r\n";
		String header = 
			"-----8<---\r\n" + 
			"Content-Disposition: form-data; name=\"lukkari\"; filename=\"" + 
			lukkari.getStoreName() + "\"\r\n" +
			"Content-Type: text/plain\r\n";
		try {
			conn = (HttpConnection) Connector.open(urlText + "?name=" + lukkari.getStoreName());
			if (conn == null)
				return false;
			// The body is built in memory first so that its size is known for both Content-length
			// values.
			writeListText(lukkari, bos);
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + 
					trailer.substring(4, trailer.length()-4));
			header += "Content-length: " + bos.size() + "\r\n\r\n";
			// The total adds the part header bytes, the text body and the trailer.
			conn.setRequestProperty("Content-length", Integer.toString(bos.size() + 
					header.getBytes().length + trailer.length())); 
			output = conn.openOutputStream();
			if (output != null) {
				output.write(header.getBytes());
				output.write(bos.toByteArray());
				output.write(trailer.getBytes());
				output.flush();
			}
			if (conn.getResponseCode() / 100 != 2) 
				return false;
			// The response body is opened and closed without being read.
			input = conn.openInputStream();
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (conn != null) {
				conn.close();
				conn = null;
			}
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
