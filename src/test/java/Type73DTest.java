/*
 * Drives the Type73D daemon as separate Java processes against a fresh temporary archive, a
 * PostgreSQL database of its own and a GreenMail SMTP server, feeding it through the webdav and
 * control scripts and through direct inserts into its tables. Each test starts the daemon, waits
 * for lines it prints, acts, stops it, and then checks the archive files, the RDB tables and the
 * gathered output. Output of every run in one test accumulates in out, so counts over it span all
 * starts of that test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.sql.*;
import java.util.*;
import java.util.concurrent.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jp.ac.tokushima_u.db.t73.T73File;
import jp.ac.tokushima_u.db.t73.T73Workbook;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * Runs the daemon as users do, on a copy of the example archive and an RDB of its own, fed through
 * the stand-ins of stubs/.
 */
class Type73DTest {
	@RegisterExtension
	static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

	static final String DB = "type73_test";
	/**
	 * Set by the first config call; JUnit 5 by default makes a new instance for each test method,
	 * so every test gets its own archive and database.
	 */
	Path top, archive;
	/**
	 * Swapped into the configuration; a test points it at a missing file so that the grid
	 * connection fails.
	 */
	String gridServers = "file:stubs/grid-servers.utlf";
	Process daemon;
	/**
	 * A StringBuffer because the reader threads append while the test thread searches it.
	 */
	StringBuffer out = new StringBuffer();

	Process exec(List<String> cmd) throws IOException {
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
		pb.environment().put("ARCHIVE", String.valueOf(archive));
		pb.environment().put("PGDATABASE", DB);
		return pb.start();
	}

	/** Starts the daemon with the arguments; out gathers what it prints. */
	Process java(String... args) throws IOException {
		List<String> cmd = new ArrayList<>(List.of("java", "-cp", System.getProperty("java.class.path"), "Type73D"));
		cmd.addAll(List.of(args));
		Process p = exec(cmd);
		// Reading on its own thread keeps the child from blocking on a full pipe and lets has see
		// lines while the daemon still runs.
		new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines().forEach(l -> out.append(l + "\n"))).start();
		return p;
	}

	int run(String... args) throws Exception {
		int code = java(args).waitFor();
		// The reader thread may not have appended the last lines when the process ends, hence the
		// short pause.
		Thread.sleep(200);
		return code;
	}

	/** @return a configuration of the example on this test's RDB and archive, with from replaced by to */
	String config(String from, String to) throws Exception {
		if(top == null){
			top = Files.createTempDirectory("t73");
			archive = Files.createDirectory(top.resolve("archive"));
			// Only the @*.xls configuration sheets are copied, so any folder in the archive is
			// made by the daemon.
			for(Path p : Files.newDirectoryStream(Paths.get("stubs/archive"), "@*.xls")) Files.copy(p, archive.resolve(p.getFileName()));
			// Lets the T73File paths of xls resolve into this archive.
			T73File.UnixData = archive.toFile();
			sql("postgres", "drop database if exists " + DB + " with (force)");
			sql("postgres", "create database " + DB);
		}
		Path conf = top.resolve("type73.utlf");
		// Points the example configuration at this test's archive, database, target folder,
		// GreenMail's test SMTP port 3025 and grid file; start passes "" for both, and replacing
		// "" with "" leaves the text unchanged.
		Files.writeString(conf, Files.readString(Paths.get("stubs/type73.utlf")).replace("stubs/archive", archive.toString())
			.replace("/type73?", "/" + DB + "?").replace(">target<", ">" + top + "<").replace(":2525", ":3025")
			.replace("file:stubs/grid-servers.utlf", gridServers).replace(from, to));
		return conf.toString();
	}

	void start(String... options) throws Exception {
		// trim drops the trailing space left when no options are given, before the split on
		// spaces.
		daemon = java(("-conf " + config("", "") + " " + String.join(" ", options)).trim().split(" "));
		await(() -> has("Ready for processing:"));
	}

	/** Ends the daemon by control terminate and waits for its end. */
	void stop() throws Exception {
		control("terminate");
		ended();
	}

	void ended() throws Exception {
		assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
		// The process exit alone is not enough; the final banner must also have reached out.
		await(() -> has("========== Terminated. =========="));
	}

	boolean has(String text){ return out.indexOf(text) >= 0; }

	void control(String... texts) throws Exception {
		for(String t : texts) stub("control", t);
	}

	void webdav(String... args) throws Exception { stub("webdav", args); }

	/** Runs a script of stubs/; a body "body" on standard input. */
	void stub(String script, String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("bash", "stubs/" + script));
		cmd.addAll(List.of(args));
		Process p = exec(cmd);
		// Every script gets "body" on standard input, so uploaded files have size 4 and replicas
		// are compared with "body".
		try(OutputStream o = p.getOutputStream()){ o.write("body".getBytes()); }
		// The script's output becomes the failure message when it exits with a code other than 0.
		assertEquals(0, p.waitFor(), new String(p.getInputStream().readAllBytes()));
	}

	static List<String> sql(String db, String query) throws SQLException {
		List<String> rows = new ArrayList<>();
		try(Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db + "?user=postgres&password=type73")){
			Statement s = c.createStatement();
			// Statements with no result set, such as drop or insert, give an empty list.
			if(s.execute(query)) for(ResultSet rs = s.getResultSet(); rs.next(); ) rows.add(rs.getString(1));
		}
		return rows;
	}

	List<String> sql(String query) throws SQLException { return sql(DB, query); }

	List<String> messages() throws SQLException { return sql("select c_recipient from type73_message"); }

	/**
	 * One "path|realm|size" text per indexed file, sorted so lists compare directly.
	 */
	List<String> index() throws SQLException { return sql("select concat_ws('|', c_path, c_realm, c_size) from type73_index order by 1"); }

	String xls(String file) throws Exception { return T73Workbook.load(new T73File("/" + file)).toString(); }

	/**
	 * The UTLF text of an array of texts, for contains checks on xls output.
	 */
	static String row(String... cells){ return "<array><text>" + String.join("</text><text>", cells) + "</text></array>"; }

	static void await(Callable<Boolean> done) throws Exception {
		// At most 300 checks 100 ms apart, about 30 seconds, before failing.
		for(int i = 0; !done.call(); i++){
			assertTrue(i < 300, "timed out");
			Thread.sleep(100);
		}
	}

	@AfterEach
	void end(){
		// Kills a daemon left running by a failed assertion.
		if(daemon != null) daemon.destroyForcibly();
	}

	boolean exists(String path){ return Files.exists(archive.resolve(path)); }

	void write(String path, String text) throws IOException { Files.writeString(archive.resolve(path), text); }

	@Test
	void commandLine() throws Exception {
		// -version must print only the version, and a run with no arguments or with -conf lacking
		// its file must exit with 1.
		assertEquals(0, run("-version"));
		assertEquals("1.0", out.toString().trim());
		assertEquals(0, run("-help"));
		assertTrue(has("Usage: Type73D -conf <config-file> [-quiet]"));
		assertEquals(1, run());
		assertEquals(1, run("-conf"));
	}

	@Test
	void firstStartReadsCachesAndWritesBackTheGlobalFiles() throws Exception {
		start();
		assertTrue(has("davOperations = type73_dav") && has("\t.*\\.pkg") && has("Availability... ok."));
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		assertEquals("Type73 Daemon has been RESTARTED.", GreenMailUtil.getBody(mail.getReceivedMessages()[0]).trim());
		stop();
		// Each -結果 sheet must equal its source, so reading and writing back round-trip.
		assertEquals(xls("@設定.xls"), xls("@設定-結果.xls"));
		assertEquals(xls("@user.xls"), xls("@user-結果.xls"));
		for(String r : new String[]{ row("all", "alice"), row("all", "carol"), row("all", "bob"), row("div1", "carol"), row("div2", "bob") }){
			assertTrue(xls("@group-結果.xls").contains(r), r);
		}
		assertEquals(List.of("/.group.utlf", "/.user.utlf", "/.設定.utlf"), sql("select c_path from type73_context order by 1"));
		assertTrue(has("div2: INITIALIZE") && !has("div3: INITIALIZE"));
		// With @設定.xls gone, the second start must still initialize the realms from the context
		// cached in the RDB; out then holds two "bob: INITIALIZE" lines, which the split turns
		// into three parts.
		Files.delete(archive.resolve("@設定.xls"));
		start();
		stop();
		assertTrue(out.toString().split("bob: INITIALIZE").length == 3);
	}

	@Test
	void globalFilesReloadOrRewrite() throws Exception {
		start();
		webdav("PUT", "/@user-結果.xls", "alice");
		// The daemon is expected to rewrite the uploaded file, since the four-byte upload alone
		// never passes 100 bytes.
		await(() -> Files.size(archive.resolve("@user-結果.xls")) > 100);
		// A PUT of @group.xls logged straight into the operation table; the test then waits for
		// the daemon to end by itself, with no terminate control.
		sql("insert into type73_dav (c_method, c_status, c_user, c_target) values ('PUT', '201', 'alice', '/@group.xls')");
		ended();
	}

	@Test
	void updateUserMergesTheImportListOnce() throws Exception {
		start();
		control("update user");
		await(() -> exists("div2/@group-結果.xls") && xls("div2/@group-結果.xls").contains(row("div2", "dave")));
		assertTrue(xls("@user-結果.xls").contains("<text>dave</text>"));
		Files.delete(archive.resolve("@user-結果.xls"));
		Files.delete(archive.resolve("@group-結果.xls"));
		// The import list is unchanged by now, so this second update merges nothing and saves no
		// @user-結果.xls, while update group-result writes the group sheet again.
		control("update user", "update group-result");
		stop();
		assertTrue(!exists("@user-結果.xls") && xls("@group-結果.xls").contains(row("div2", "dave")));
	}

	@Test
	void webdavOperationsReachTheGoverningRealm() throws Exception {
		start();
		// The GET and the PUT outside every realm folder are expected to leave no trace.
		for(String op : "PUT /div1/a.txt bob,MKCOL /div2/sub bob,COPY /div1/a.txt /div2/sub/b.txt bob,PUT /div2/c.txt bob,DELETE /div2/c.txt bob,MOVE /div1/a.txt /person/bob/a.txt alice,GET /div1/x.txt bob,PUT /nowhere/x.txt bob".split(",")){
			webdav(op.split(" "));
		}
		write("div2/e.txt", "e");
		// A PUT with status 404 must not index the file even though it exists, so e.txt is absent
		// below.
		sql("insert into type73_dav (c_method, c_status, c_user, c_target) values ('PUT', '404', 'bob', '/div2/e.txt')");
		stop();
		assertEquals(List.of("/div2/sub/b.txt|div2|4", "/person/bob/a.txt|bob|4"), index());
		// No operator is told of their own change, and the MOVE is reported as a deletion at its
		// source and an update at its destination.
		assertEquals(List.of("alice /div1/a.txt bob updated", "bob /person/bob/a.txt alice updated", "carol /div1/a.txt alice deleted", "carol /div1/a.txt bob updated"),
			sql("select concat_ws(' ', c_recipient, c_path, c_operator, c_comment) from type73_message order by 1"));
		// After a stop, both the status table and the operation table must be empty.
		assertEquals(List.of(), sql("select c_div from type73_status union all select c_target from type73_dav"));
	}

	@Test
	void controlsReachEveryRealm() throws Exception {
		start();
		write("div2/@memo.txt", "m");
		write("person/alice/p.txt", "p");
		control("scan");
		// scan takes only names starting with "@", so p.txt is not indexed yet.
		await(() -> index().equals(List.of("/div2/@memo.txt|div2|1")));
		write("div2/@memo.txt", "mm");
		// import adds only paths not yet indexed, so @memo.txt keeps its old size 1 while p.txt
		// comes in.
		control("import");
		await(() -> index().equals(List.of("/div2/@memo.txt|div2|1", "/person/alice/p.txt|alice|1")));
		// process-all processes every file again, and the new size 2 shows.
		control("process-all");
		await(() -> index().contains("/div2/@memo.txt|div2|2"));
		Files.delete(archive.resolve("person/bob"));
		Files.createDirectories(archive.resolve("div1/sub"));
		write("div1/sub/n.txt", "n");
		// reconfigure must recreate the deleted person/bob folder; an unknown control is only
		// reported, and after innovate of /@group.xls the daemon is expected to end by itself.
		control("reconfigure", "innovate /div1/sub", "no such control", "", "innovate /@group.xls");
		ended();
		assertTrue(exists("person/bob") && index().contains("/div1/sub/n.txt|div1|1") && has("Unknown control: no such control"));
	}

	@Test
	void aggregationFoldersAreReplicatedToTheCommonDivision() throws Exception {
		start();
		webdav("PUT", "/div1/集計/r.txt", "alice");
		// A name starting with ~$ must not be copied to 共通.
		webdav("PUT", "/div1/集計/~$r.txt", "alice");
		await(() -> exists("共通/div1/r.txt"));
		Files.delete(archive.resolve("共通/div1/r.txt"));
		// check-replicated restores a replica that was deleted.
		control("check-replicated");
		await(() -> exists("共通/div1/r.txt"));
		write("共通/div1/r.txt", "BODY");
		// With body checking, a replica whose content differs is overwritten with the source's
		// "body".
		control("check-replicated body");
		await(() -> Files.readString(archive.resolve("共通/div1/r.txt")).equals("body"));
		// Deleting the source removes the replica.
		webdav("DELETE", "/div1/集計/r.txt", "alice");
		await(() -> !exists("共通/div1/r.txt"));
		webdav("PUT", "/div1/集計/t.txt", "alice");
		stop();
		assertTrue(exists("共通/div1/t.txt") && !exists("共通/div1/~$r.txt"));
	}

	@Test
	void quietReconstructionClearsQueuesAndProcessesEveryFile() throws Exception {
		start();
		stop();
		write("div2/q.txt", "q");
		// This control is written while no daemon runs; the -reconstruction start must clear it,
		// so no "Unknown control" appears.
		control("no such control");
		// Drops the first run's output so the checks below see only the quiet run.
		out.setLength(0);
		start("-quiet", "-reconstruction");
		stop();
		// -quiet hides the per-command lines, and reconstruction indexes q.txt, which was written
		// while the daemon was down.
		assertTrue(index().contains("/div2/q.txt|div2|1") && !has("div2: INITIALIZE") && !has("Unknown control"));
	}

	@Test
	void indexPagesListEveryFolder() throws Exception {
		start();
		await(() -> exists("index.html"));
		String page = Files.readString(archive.resolve("index.html"));
		for(String s : new String[]{ "./div3/\">第三部局", "./person/alice/\">Alice", "./shared/\">共有フォルダ" }) assertTrue(page.contains(s), s);
		Files.delete(archive.resolve("index.html"));
		control("update index-pages");
		await(() -> exists("index.html"));
		stop();
	}

	@Test
	void sweepAndExportTheContentIndex() throws Exception {
		start();
		webdav("PUT", "/div2/s.txt", "bob");
		webdav("PUT", "/div2/t.txt", "bob");
		await(() -> index().size() == 2);
		Files.delete(archive.resolve("div2/s.txt"));
		// sweep drops the index entry of the deleted s.txt before export writes one file per realm
		// under var/export/index.
		control("sweep content-index", "export index");
		stop();
		assertEquals(List.of("/div2/t.txt|div2|4"), index());
		assertTrue(Files.readString(top.resolve("var/export/index/div2.txt")).startsWith("/div2/t.txt\t4\t"));
		assertTrue(Files.exists(top.resolve("var/export/index/共通.txt")));
	}

	@Test
	void messagesAreMailedToEachRecipient() throws Exception {
		start();
		assertTrue(mail.waitForIncomingEmail(5000, 1));
		webdav("PUT", "/div1/m.txt", "alice");
		await(() -> messages().size() == 1);
		// The queued message is mailed only on this control, and is then removed from
		// type73_message.
		control("notify messages");
		assertTrue(mail.waitForIncomingEmail(5000, 2));
		assertEquals("carol@mail.example", mail.getReceivedMessages()[1].getAllRecipients()[0].toString());
		assertTrue(GreenMailUtil.getBody(mail.getReceivedMessages()[1]).contains("/div1/m.txt updated by alice"));
		await(() -> messages().isEmpty());
		// With the SMTP server stopped, sending fails, the message stays queued and the attempt is
		// logged.
		mail.stop();
		webdav("PUT", "/div1/m.txt", "alice");
		await(() -> messages().size() == 1);
		control("notify messages");
		stop();
		assertTrue(messages().size() == 1 && has("sendMessage(carol@mail.example)"));
	}

	@Test
	void machineGridTakesContextUpdates() throws Exception {
		start();
		control("update user");
		await(() -> has("Update Machine Manager."));
		// Disconnect and connect join the RMI registry again, so together with the first join out
		// holds two joins and the split gives three parts.
		control("grid disconnect", "grid connect", "vacuum");
		stop();
		assertTrue(has("T73Grid is connected.") && has("127.0.0.1:1199 (context updates: 1)") && has("MemoryUsage.max"));
		assertEquals(3, out.toString().split("RMI: join 127.0.0.1:1099").length);
		// A missing grid server file must make the next start report the failed connection.
		gridServers = "file:/nonexistent.utlf";
		start();
		stop();
		assertTrue(has("FAILED to connect T73Grid."));
	}
}
