/*
 * Starts the Type73 daemon from the command line. It parses options, loads the UTLF config file
 * given by -conf into the shared static T73 settings, and connects the machine grid. It then
 * prints the settings, checks that the RDB is reachable, and loads the global division, personnel
 * and designated-folder lists into static fields. Those lists, the user data and the groups must
 * be ready before the T73Daemon is built and its realms are initialized. The daemon then runs on
 * its own thread, and the static grid helpers let other code reconnect, vacuum or report on the
 * grid.
 */
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.net.URI;
import java.net.URISyntaxException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.List;

import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.rmi.RMI;
import jp.ac.tokushima_u.db.t73.DesignatedFolder;
import jp.ac.tokushima_u.db.t73.IndexMaker;
import jp.ac.tokushima_u.db.t73.T73;
import jp.ac.tokushima_u.db.t73.T73File;
import jp.ac.tokushima_u.db.t73.T73Group;
import jp.ac.tokushima_u.db.t73.T73NormalDivision;
import jp.ac.tokushima_u.db.t73.T73Notifier;
import jp.ac.tokushima_u.db.t73.T73Personnel;
import jp.ac.tokushima_u.db.t73.T73User;
import jp.ac.tokushima_u.db.t73.T73Workbook;
import jp.ac.tokushima_u.db.t73.grid.T73Machine;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;

import org.apache.poi.ss.usermodel.Sheet;

public class Type73D {
	// Version
	static final private double Type73D_VERSION = 1.0;

	//==========================================================================
	private static String[] usage = new String[]{
		"Usage: Type73D -conf <config-file> [-quiet]",
		"Usage: Type73D -help",
		"Usage: Type73D -version"
	};
	/**
	 * Prints all usage lines to stderr and ends the JVM with the given status, so callers never
	 * continue past it.
	 */
	private static void usage_and_exit(int st){
		for(String s : usage) System.err.println(s);
		System.exit(st);
	}

	/**
	 * Content of the config file, kept after startup because connectGrid passes it to the grid
	 * factory.
	 */
	private static UDict config;
	static List<T73NormalDivision> divisions;
    static List<T73Personnel> personnels;
    static List<DesignatedFolder> designatedFolders;
    
    public static void main(String[] args) throws Exception{
		// 通常メッセージをUTF-8で出力
		System.setOut(new PrintStream(System.out, true, "UTF-8"));
		System.setErr(new PrintStream(System.err, true, "UTF-8"));

		// Version Check
		if(args.length >= 1 && args[0].equals("-version")){
			System.out.println(Double.toString(Type73D_VERSION));
			System.exit(0);
		}

		// コマンドラインからのconfigurationファイル名取得
		String conffile = null;
		// Options are checked in order; "-conf" consumes the next argument. A trailing "-conf"
		// with nothing after it fails the index check and ends at "Unknown option" with status 1.
		for(int i = 0; i < args.length; i++){
			if(args[i].startsWith("-")){
				if("-conf".equals(args[i]) && i + 1 < args.length){
					conffile = args[++i];
				}else if("-quiet".equals(args[i])){
					T73.type73_quiet = true;
				}else if("-reconstruction".equals(args[i])){
					T73.type73_reconstruction = true;
				}else if("-help".equals(args[i])){
					usage_and_exit(0);
				}else{
					System.err.println("Unknown option: "+args[i]);
					System.exit(1);
				}
			}else{
				// A bare argument only produces a warning, and parsing continues.
				System.err.println("Unknown argument: "+args[i]);
			}
		}

		// configuration　ファイル名が無い場合はHelpを表示して終了
		if(! TextUtility.textIsValid(conffile)) usage_and_exit(1);

		UTLF utlf = new UTLF(new File(conffile));
		if(utlf != null) config = utlf.getContentDict();
		// Startup stops here if T73.configure rejects the dictionary or leaves the archive data
		// location unset.
		if(config == null || ! T73.configure(config) || T73File.UnixData == null){
			System.err.println("Cannot execute configuration.");
			usage_and_exit(1);
		}
		T73.initialize();
		connectGrid();
		if(t73grid != null)
			System.err.println("T73Grid is connected.");
		else
			System.err.println("FAILED to connect T73Grid.");
		System.err.println("ArchiveData = " + T73File.UnixData);
		System.err.println("rdbURL = " + T73.rdbURL);
		System.err.println("davOperations = " + T73.rdbDAVOperations);
		System.err.println("type73Control = " + T73.rdbType73Control);
		System.err.println("rdbType73MaxConnection = "
				+ T73.rdbType73MaxConnection);
		System.err.println("rdbType73TimeToPreserveIdlingConnection = "
				+ T73.rdbType73TimeToPreserveIdlingConnection);
		System.err.println("AIT import userlist = " + T73.aitImportUserList);

		// check pid of this server
		RuntimeMXBean bean = ManagementFactory.getRuntimeMXBean();
		String vmName = bean.getName();
		// The runtime name is split at '@' and the first part is used as the pid, so a name like
		// 12345@host gives 12345.
		long pid = Long.valueOf(vmName.split("@")[0]);
		System.err.println("pid = " + pid);
        
		System.err.println("Mail SMTP Server = " + T73.MailSMTPServer);
		System.err.println("Mail Host = " + T73.MailHost);
		System.err.println("Mail Sender Address = " + T73.MailSenderAddress);
		System.err.println("Mail Sender Lifename = " + T73.MailSenderLifename);
		System.err.println("Daemon Temporary Directory = "
				+ T73.daemonTempDir);
		System.err.println("OpenOffice Host/Port = " + T73.openOfficeHost
				+ ":" + T73.openOfficePort);
		System.err.println("OpenOffice PDF Convertible:");
		for(String pat : T73.openOfficePDFConvertible){
			System.err.println("\t" + pat);
		}

		System.err.println("No Replicate Expression:");
		for(String pat : T73.noReplicateRegexs){
			System.err.println("\t" + pat);
		}

		System.err.println("Package Folder Expression:");
		for(String pat : T73.packageFolders){
			System.err.println("\t" + pat);
		}

		// RDBとの接続性をチェックし、失敗した場合は待機してから終了する
		System.err.print("Checking RDB Availability... ");
		// When the database cannot be reached, the process waits 10 seconds and then exits with
		// status 0 rather than an error status.
		if(! T73.checkRDBAvailable()) {
			System.err.println("RDB is not available!");
			try {
                // 10 seconds
				Thread.sleep(10000);
			} catch(InterruptedException ignore) {
			}
			System.exit(0);
		}
		else {
			System.err.println("ok.");
		}
        
        //ここから初期化（読み込み中）
        loadGlobalConfig(false);

        //ここでユーザ情報を読み込む
        T73User.load(false);

        // This runs after loadGlobalConfig because it reads the divisions list that call fills in.
        T73Group.loadGlobalGroup(false, divisions);

        // The daemon gets the three static lists as they stand now, so the global config must
        // already be loaded.
        T73Daemon t73daemon = new T73Daemon(T73.rdbURL, divisions, personnels, designatedFolders);
        T73.setManager(t73daemon);
        
        // The realms index files from their first commands on, so the index maker starts first.
        t73daemon.indexMaker = new IndexMaker();
        t73daemon.indexMaker.start(T73.rdbURL);
        t73daemon.initializeAllRealms();
        
        //ここまで（読み込み中）
        
///////////////////////////////////////////////////////////////////////////////////////
        
        System.err.println("Ready for processing:");
        Thread th = new Thread(t73daemon);
        // A non-daemon thread keeps the JVM running after main returns.
        th.setDaemon(false);
        th.start();
        
        // notify the administrator that the daemon has started
        T73Notifier.sendMessage("type73-admin@mail.example", "Message from administrator", "Type73 Daemon has been RESTARTED.");
    }
	
	//==========================================================================
	public static void saveGlobalConfig(){
		// The output is written next to the source workbook under a separate "-結果" name, so the
		// input file is left as it was.
		T73File wfn = T73File.GlobalConfigDir.concatenate("@設定-結果.xls");

		try{
			T73Workbook book = new T73Workbook();
			Sheet sheet = null;

			sheet = book.createSheet(T73.GlobalConfigSheet_Division);
			T73NormalDivision.makeDivisionSheet(book, sheet, divisions);

			sheet = book.createSheet(T73.GlobalConfigSheet_Personnel);
			T73Personnel.makePersonnelSheet(book, sheet, personnels);

			sheet = book.createSheet(T73.GlobalConfigSheet_DesignatedFolder);
			DesignatedFolder.makeFoldersSheet(book, sheet, designatedFolders);

			// The workbook holds one sheet each for divisions, personnel and designated folders,
			// built from the current static lists. An IOException is only printed.
			book.save(wfn);

		}catch (IOException ex){
			System.err.println(ex);
		}
	}

	/**
	 * Rebuilds the three static lists from the global configuration.
	 */
	static void loadGlobalConfig(boolean refresh) throws UTLFException, IOException{
		boolean loaded = false;
		UTLF u = null;

		// Without refresh, a cached UTLF in the global context is preferred over reparsing the
		// spreadsheet.
		if(!refresh){
			u = T73.global_context.retrieveUTLF(
				T73File.GlobalConfigDir.concatenate(".設定.utlf"));
		}
		// On a cache miss or a refresh, the workbook is parsed and registered under the cache
		// name, so later non-refresh loads can reuse it.
		if(u == null){
			T73File fn = T73File.GlobalConfigDir.concatenate("@設定.xls");
			u = T73Workbook.load(fn);
			if(u != null){
				T73.global_context.registerUTLF(
					T73File.GlobalConfigDir.concatenate(".設定.utlf"), u);
			}
			loaded = true;
		}
		if(u != null){

			UDict dict = u.getContentDict();
			// A missing content dictionary returns early, which leaves the lists unchanged and
			// skips the save below.
			if(dict == null) return;

			divisions = T73NormalDivision.makeDivisionList(
				dict.getObject(T73.GlobalConfigSheet_Division).asArray());
			personnels = T73Personnel.makePersonnelList(
				dict.getObject(T73.GlobalConfigSheet_Personnel).asArray());
			designatedFolders = DesignatedFolder.makeFolderList(
				dict.getObject(T73.GlobalConfigSheet_DesignatedFolder).asArray());
		}
		// A result workbook is written only when the data came from the spreadsheet, not from the
		// cache.
		if(loaded) Type73D.saveGlobalConfig();
	}
 
	//**************************************************************************
	private static MediaGrid<T73Machine> t73grid = null;

	/**
	 * Before reconnecting, statistics for any current grid are shown. The server list comes from
	 * configuration, with a built-in URL when the setting is blank. The new grid is registered
	 * with T73 only when it has at least one member; otherwise the field is cleared. Listed
	 * exceptions are printed, not rethrown.
	 */
	static void connectGrid(){
		if(t73grid != null) showGridStatistics();
		try{
			RMI.setVerbose(true);
			String servers = TextUtility.textIsValid(T73.machineGridServers) ? T73.machineGridServers : "http://cms.example/dist/EDB/Java/T73MachineUnit/config/servers.utlf";
			t73grid = T73.createT73Grid(T73.getRemoteMachineGrid(new URI(servers).toURL(), "Private"), config);
			if(t73grid != null && t73grid.size() > 0)
				T73.setT73Grid(t73grid);
			else
				t73grid = null;
		}catch(UTLFException|URISyntaxException|IOException|NotBoundException ex){
			System.err.println(ex);
		}
	}
	/**
	 * Statistics are shown before the grid is released, because the field is cleared afterwards.
	 */
	static void disconnectGrid(){
		if(t73grid != null) showGridStatistics();
		T73.disconnectT73Grid();
		t73grid = null;
	}
    static void vacuumGrid(){
		// Does nothing when no grid is connected.
		if(t73grid != null) t73grid.vacuum();
	}
	/**
	 * Prints the grid statistics to stdout. Remote failures are printed to stderr instead of being
	 * passed on.
	 */
	static void showGridStatistics(){
		if(t73grid == null) return;
		try{
			t73grid.showStatistics(System.out);
		}catch(NotBoundException|RemoteException ex){
			System.err.println(ex);
		}
	}

	//**************************************************************************
}
