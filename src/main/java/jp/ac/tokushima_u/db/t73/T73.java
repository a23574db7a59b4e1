/*
 * Holds the daemon's settings as static fields filled from a UTLF configuration dictionary. It
 * also holds the objects shared across the daemon: the cluster RDB connection, the global context,
 * the manager and the machine grid. configure must run before initialize, because initialize reads
 * rdbURL and the table names that configure sets. The grid field is guarded by the class monitor,
 * so setting, dropping and iterating it never overlap.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.rmi.NotBoundException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.media.grid.MediaGrid;
import jp.ac.tokushima_u.db.t73.grid.T73Machine;
import jp.ac.tokushima_u.db.utlf.UTLF;
import jp.ac.tokushima_u.db.utlf.UTLFException;
import jp.ac.tokushima_u.db.utlf.content.UDict;
import jp.ac.tokushima_u.db.utlf.content.UObject;

/**
 * Settings and shared objects of the daemon.
 */
public class T73 {
	public static boolean type73_quiet = false;
	public static boolean type73_reconstruction = false;

	// settings of the configuration file, each under its field name
	public static String rdbURL, rdbDAVOperations, rdbType73Control;
	public static String rdbType73MaxConnection, rdbType73TimeToPreserveIdlingConnection;
	public static String aitImportUserList, ArchiveTop, machineGridServers;
	public static String MailSMTPServer, MailHost, MailSenderAddress, MailSenderLifename;
	public static String daemonTempDir, openOfficeHost, openOfficePort;
	/**
	 * List settings are taken from arrays of texts in the configuration.
	 */
	public static List<String> openOfficePDFConvertible = new ArrayList<>();
	public static List<String> noReplicateRegexs = new ArrayList<>();
	public static List<String> packageFolders = new ArrayList<>();

	// sheets of @設定.xls
	public static final String GlobalConfigSheet_Division = "部局";
	public static final String GlobalConfigSheet_Personnel = "個人";
	public static final String GlobalConfigSheet_DesignatedFolder = "指定フォルダ";

	public static T73RDB t73rdb_cluster;
	public static T73Context global_context;
	static T73Manager manager;
	private static MediaGrid<T73Machine> t73grid;

	/**
	 * Takes the settings from the configuration; ArchiveData becomes T73File.UnixData.
	 * @return false if rdbURL, ArchiveData or a table name is missing
	 */
	public static boolean configure(UDict config) throws IllegalAccessException {
		// getFields lists the public fields, static ones included. Only String and List fields
		// take values, so the boolean flags and the shared objects are never set here.
		for(Field f : T73.class.getFields()){
			UObject o = config.getObject(f.getName());
			// A missing key keeps the field's current value, and the final sheet names are never
			// overwritten.
			if(o == null || Modifier.isFinal(f.getModifiers())) continue;
			if(f.getType() == String.class) f.set(null, o.toString());
			if(f.getType() == List.class) f.set(null, o.asArray().getTexts());
		}
		// ArchiveData is not a field of this class, so it is read separately.
		UObject data = config.getObject("ArchiveData");
		if(data != null) T73File.UnixData = new File(data.toString());
		return TextUtility.textIsValid(rdbURL) && data != null
			&& TextUtility.textIsValid(rdbDAVOperations) && TextUtility.textIsValid(rdbType73Control);
	}

	/** @return the current time as text */
	public static String getTimeString(){
		// Formats the time as year-month-day with 24-hour time to the second, in the default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/** @return true if a connection to the RDB opens */
	public static boolean checkRDBAvailable(){
		try{
			// Opens and closes a throwaway connection; only an SQLException counts as unavailable.
			PgRDB rdb = new PgRDB(rdbURL);
			rdb.open();
			rdb.close();
			return true;
		}catch(SQLException ex){
			return false;
		}
	}

	/** Opens the shared RDB and creates the global context and the tables of operations and controls. */
	public static void initialize(){
		t73rdb_cluster = new T73RDB(rdbURL);
		global_context = new T73Context();
		try{
			// The connection must be open before global_context.createTable, which reaches the RDB
			// through t73rdb_cluster.
			t73rdb_cluster.open();
			global_context.createTable(false);
			// Both table names come from the settings, and their columns come from WebDAVOperation
			// and T73Control.
			t73rdb_cluster.createTableIfMissing(new PgRDB.Table(rdbDAVOperations), WebDAVOperation.COLUMNS);
			t73rdb_cluster.createTableIfMissing(new PgRDB.Table(rdbType73Control), T73Control.COLUMNS);
		}catch(SQLException ex){
			// A failure is printed and leaves the later tables uncreated, while t73rdb_cluster
			// stays assigned.
			System.err.println(ex);
		}
	}

	public static void setManager(T73Manager m){
		manager = m;
	}

	/** @return the addresses of the group's machines in the servers list at url */
	public static List<String> getRemoteMachineGrid(URL url, String group) throws UTLFException, IOException, NotBoundException {
		UDict dict = new UTLF(url.openStream()).getContentDict();
		UObject machines = (dict == null) ? null : dict.getObject(group);
		// A missing dictionary, a missing group or an entry that is not an array is each reported
		// as a NotBoundException naming the group.
		if(machines == null || machines.asArray() == null) throw new NotBoundException(group);
		return machines.asArray().getTexts();
	}

	/** @return a grid of the machines at the addresses */
	public static MediaGrid<T73Machine> createT73Grid(List<String> addresses, UDict config){
		List<T73Machine> machines = new ArrayList<>();
		// Creates one machine per address, in the given order.
		for(String a : addresses) machines.add(new T73Machine(a));
		return new MediaGrid<>(machines);
	}

	public static synchronized void setT73Grid(MediaGrid<T73Machine> grid){
		t73grid = grid;
	}

	public static synchronized void disconnectT73Grid(){
		t73grid = null;
	}

	/** Sends a context update to each machine of the connected grid. */
	public static synchronized void updateMachineManager(){
		// With no grid connected, for example after disconnectT73Grid, nothing is sent.
		if(t73grid == null) return;
		for(T73Machine m : t73grid.getMachines()) m.updateContext();
	}
}
