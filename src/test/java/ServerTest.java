/*
 * Runs the timetable server script as a child JVM for each test, serving a new temporary folder,
 * and drives the MIDlet through Phone against it. startServer blocks until the child prints its
 * address, so every test starts with the server listening, and stopServer kills the child
 * afterwards. Download tests put a timetable file into the folder first, upload tests read the
 * stored file back, and nowhere() gives an address with no listener.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Jobs 9 and 10 of ../shared/JOBS.md: download and upload through the Lukkari MIDlet in MicroEmulator,
// against the timetable server's stand-in, started by the README's command on a free loopback port.
public class ServerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and the test JVM's own java binary runs the
        // single-file source; merging stderr means the one reader below drains both streams.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/TimetableServer.java",
                "0", folder.getRoot().getPath()).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(server.getInputStream()));
        String line;
        // Skips output until the address line, which the server prints only after it has started.
        while (!(line = output.readLine()).contains("http://"))
            ;
        base = line.substring(line.indexOf("http://"), line.length() - 1);
    }

    @After
    public void stopServer() {
        server.destroy();
    }

    // an address on this machine where nothing listens
    private static String nowhere() throws Exception {
        // The socket closes before the address is returned, so the free port it found has no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    // Job 9
    @Test
    public void downloadLoadsATimetableChosenFromTheServersList() throws Exception {
        // One file in the folder, so the server's list of names holds just Week.
        Files.write(new File(folder.getRoot(), "Week").toPath(), TimetableTest.WEEK.getBytes());
        Phone phone = new Phone(null);
        phone.enter("Загрузить расп-ие", base);
        List names = (List) phone.current();
        assertEquals(1, names.size());
        names.setSelectedIndex(0, true);
        phone.command("Выбрать");
        assertEquals("Week", phone.app.getStoreName());
        assertEquals("Math,Physics", phone.cell(4, 0));
        assertEquals("Расписание загружено", phone.toast());
        // The address used is kept in a dot-named record store and prefills the next download
        // prompt.
        assertEquals(1, RecordStore.openRecordStore(".default_url", false).getNumRecords());
        phone.command("Загрузить расп-ие");
        assertEquals(base, ((TextBox) phone.current()).getString());
    }

    @Test
    public void aUrlWithoutAListIsLoadedItself() throws Exception {
        Files.write(new File(folder.getRoot(), "Week").toPath(), TimetableTest.WEEK.getBytes());
        Phone phone = new Phone(null);
        phone.enter("Загрузить расп-ие", base + "/Week");
        assertEquals("Physics", phone.cell(2, 2));
    }

    @Test
    public void aFailedDownloadKeepsTheTimetable() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(TimetableTest.WEEK);
        String before = phone.text();
        // The server answers 404 for a name with no file, and the loaded text must not change.
        phone.enter("Загрузить расп-ие", base + "/Missing");
        assertEquals(before, phone.text());
        assertEquals("Ошибка загрузки", phone.toast());
        phone.enter("Загрузить расп-ие", nowhere());
        assertEquals(before, phone.text());
    }

    // Job 10
    @Test
    public void uploadStoresTheTimetableOnTheServer() throws Exception {
        Phone phone = new Phone(null);
        phone.edit(TimetableTest.WEEK);
        phone.enter("Выгрузить расп-е", base);
        assertEquals("Расписание выгружено", phone.toast());
        // The stored file, named after WEEK's n line, equals the app's text format.
        assertEquals(phone.text(), new String(Files.readAllBytes(new File(folder.getRoot(), "Week").toPath())));
    }

    @Test
    public void anUploadToNoServerFails() throws Exception {
        Phone phone = new Phone(null);
        phone.enter("Выгрузить расп-е", nowhere());
        assertEquals("Ошибка выгрузки", phone.toast());
    }
}
