import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.ac.tokushima_u.db.common.PgRDB;
import jp.ac.tokushima_u.db.common.TextUtility;
import jp.ac.tokushima_u.db.t73.DelayMover;
import jp.ac.tokushima_u.db.t73.DesignatedFolder;
import jp.ac.tokushima_u.db.t73.IndexMaker;
import jp.ac.tokushima_u.db.t73.T73;
import jp.ac.tokushima_u.db.t73.T73CommonDivision;
import jp.ac.tokushima_u.db.t73.T73Control;
import jp.ac.tokushima_u.db.t73.T73Division;
import jp.ac.tokushima_u.db.t73.T73File;
import jp.ac.tokushima_u.db.t73.T73Group;
import jp.ac.tokushima_u.db.t73.T73Manager;
import jp.ac.tokushima_u.db.t73.T73Message;
import jp.ac.tokushima_u.db.t73.T73NormalDivision;
import jp.ac.tokushima_u.db.t73.T73Personnel;
import jp.ac.tokushima_u.db.t73.T73RDB;
import jp.ac.tokushima_u.db.t73.T73Realm;
import jp.ac.tokushima_u.db.t73.T73User;
import jp.ac.tokushima_u.db.t73.WebDAVOperation;
import jp.ac.tokushima_u.db.utlf.UTLFException;

/**
 * type73 daemon.
 *
 * The main control class.
 */
public class T73Daemon extends T73Manager implements Runnable {

	/**
	 * Duration time to sleep the thread.
	 */
	static final long POLLING_DURATION = 100L;	// msec

	/**
	 * Sleep the thread.
	 */
	private static final void doSleep() {
		// An interrupt from a finishing realm daemon only shortens the sleep. It is deliberately
		// swallowed, and the caller re-checks its condition.
		try {
			Thread.sleep(POLLING_DURATION);
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * RDB table to save current status of all realms.
	 *
	 * Including:
	 *
	 * c_div - Realm ID
	 *
	 * c_stat - Realm status
	 */
	private PgRDB.Table rdbStatus = new PgRDB.Table("type73_status");
	//
	private PgRDB.Column c_StatusRealm = new PgRDB.Column("c_div");
	private PgRDB.Column c_StatusStatus = new PgRDB.Column("c_stat");

	List<T73Division> hierarchicalDivisions;

	/**
	 * @return the List of Hierarchical Divisions
	 */
	@Override
	public List<T73Division> getHierarchicalDivisions() {
		return hierarchicalDivisions;
	}

	List<T73NormalDivision> normalDivisions;

	/**
	 * @return the List of Normal Divisions
	 */
	@Override
	public List<T73NormalDivision> getNormalDivisions() {
		return normalDivisions;
	}

	List<T73Personnel> personnels;

	/**
	 * @return the List of Personnels
	 */
	@Override
	public List<T73Personnel> getPersonnels() {
		return personnels;
	}

	List<DesignatedFolder> designatedFolders;

	/**
	 * @return the List of Designated Folders
	 */
	@Override
	public List<DesignatedFolder> getDesignatedFolders() {
		return designatedFolders;
	}

	/**
	 * @param gn the name of Group
	 * @return T73Group - associated group
	 */
	@Override
	public T73Group getGroupByName(String gn) {
		return T73Group.getGroup(gn);
	}

	/**
	 * Instance creator.
	 *
	 * @param rdbURL RDB URL
	 * @param divs Hierarchical Division List
	 * @param persons Personnel List
	 * @param dfs Designated Folder List
	 * @throws SQLException error
	 */
	T73Daemon(String rdbURL,
		List<T73NormalDivision> divs,
		List<T73Personnel> persons,
		List<DesignatedFolder> dfs
	) throws SQLException {
		delayMover = new DelayMover();
		delayMover.start();
		//
		messenger = new T73Message();
		messenger.start(rdbURL);
		//
		hierarchicalDivisions = new ArrayList<>(divs);
		normalDivisions = new ArrayList<>();
		for (T73NormalDivision div : divs) {
			// Only divisions and personnel whose creation flag is true become realms;
			// hierarchicalDivisions keeps every division.
			if (!div.getCreation().isTrue()) continue;
			normalDivisions.add(div);
		}
		personnels = new ArrayList<>();
		for (T73Personnel p : persons) {
			if (!p.getCreation().isTrue()) continue;
			personnels.add(p);
		}
		designatedFolders = new ArrayList<>(dfs);
		//
		// create clean tables
		T73RDB rdb = new T73RDB(rdbURL);
		rdb.open();
		// In reconstruction mode, queued WebDAV operations and controls left from before are
		// discarded.
		if (T73.type73_reconstruction) {
			WebDAVOperation.clearAll(T73.rdbDAVOperations);
			T73Control.clearAll(T73.rdbType73Control);
		}
		T73.global_context.createTable(false);
		// The status table is dropped and recreated on every start, so statuses from a previous
		// run never survive.
		if (rdb.exists(rdbStatus)) {
			rdb.dropTable(rdbStatus);
		}
		rdb.createTable(rdbStatus, c_StatusRealm, c_StatusStatus);
		rdb.close();
		//
	}

	private boolean needToUpdateMachine = false;

	/**
	 * Notify something is changed in the context.
	 *
	 * If this method is called, the machine manager is updated once all daemons are idle.
	 */
	@Override
	public void notifyContextChanged() {
		needToUpdateMachine = true;
	}

	/**
	 * Delay time.
	 */
	static final long DELAY_TIME = 500L;

	private T73CommonDivision commonDivision;

	/**
	 * Daemon Event.
	 */
	static class T73Event {
		T73File fn;
		T73Realm.OP op;
		T73User.UID uid;

		/**
		 * Create new event.
		 * @param f the target data
		 * @param o the operation
		 * @param u the target UID
		 */
		T73Event(T73File f, T73Realm.OP o, String u) {
			fn = f;
			op = o;
			// uid stays null when no valid user text is given, as for control-issued and global
			// events.
			uid = (TextUtility.textIsValid(u)) ? new T73User.UID(u) : null;
			//
			// check path
			String path = fn.getPath();
			if (TextUtility.textIsValid(path)) {
				while (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
				fn = new T73File(path);
			}
			//
		}
	}

	/**
	 * Entry for control daemon.
	 *
	 * @param cntl the ControlData
	 * @return the true if the daemon should be terminated, otherwise false
	 */
	private boolean executeControl(T73Control cntl) {
		boolean tobeExit = false;
		String cmd = cntl.getCommand();
		// An empty command is ignored, and the daemon keeps running.
		if (!TextUtility.textIsValid(cmd)) return false;
		switch(cmd) {
		default:
			System.err.println(T73.getTimeString() + " Unknown control: " + cntl.getControl());
			break;
		case "reconfigure":
			operateAllRealms(T73Realm.OP.RECONFIGURE);
			break;
		case "process-all":
			operateAllRealms(T73Realm.OP.PROCESS_ALL);
			break;
		case "scan":
			operateAllRealms(T73Realm.OP.SCAN_CONFIG);
			break;
		case "check-replicated":
			switch(cntl.getArgument(0)) {
			case "body":
				operateAllRealms(T73Realm.OP.CHECK_REPLICATED_BODY);
				break;
			default:
				operateAllRealms(T73Realm.OP.CHECK_REPLICATED);
				break;
			}
			break;
		case "import":
			operateAllRealms(T73Realm.OP.IMPORT);
			break;
		case "terminate":
			// This returns true and stops the daemon, as an innovate of a global input file does.
			return true;
		case "grid":
			switch(cntl.getArgument(0)) {
			case "connect":
				System.err.println(T73.getTimeString() + " Connect Grid");
				Type73D.connectGrid();
				break;
			case "disconnect":
				System.err.println(T73.getTimeString() + " Disconnect Grid");
				Type73D.disconnectGrid();
				break;
			}
			break;
		case "update":
			switch(cntl.getArgument(0)) {
			case "user":
				try {
					System.err.println(T73.getTimeString() + " Update User...");
					if (T73User.loadImport()) {
						System.err.println(T73.getTimeString() + " Update Group Result");
						operateAllRealms(T73Realm.OP.UPDATE_GROUP_RESULT);
						T73Group.saveGlobalGroup(Type73D.divisions);
						//
						notifyContextChanged();
					}
				} catch (UTLFException | IOException ex) {
					System.err.println(ex);
				}
				break;
			case "group-result":
				System.err.println(T73.getTimeString() + " Update Group Result");
				operateAllRealms(T73Realm.OP.UPDATE_GROUP_RESULT);
				T73Group.saveGlobalGroup(Type73D.divisions);
				break;
			case "index-pages":
				System.err.print(T73.getTimeString() + " Update Index Pages... ");
				updateIndexPages(true);
				System.err.println("done.");
				break;
			}
			break;
		case "sweep":
			switch(cntl.getArgument(0)) {
			case "content-index":
				if (indexMaker != null) {
					System.err.print(T73.getTimeString() + " Sweep Content Index... ");
					indexMaker.sweep();
					System.err.println("done.");
				}
				break;
			}
			break;
		case "vacuum":
			System.gc();
			System.runFinalization();
			Type73D.vacuumGrid();
			// Heap bytes are shown in MB: 268435456 / (1024 * 1024) = 256.
			System.err.println("MemoryUsage.used: " + TextUtility.textFromLong3g(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed() / (1024 * 1024)) + " MB"
				+ ", MemoryUsage.max: " + TextUtility.textFromLong3g(ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax() / (1024 * 1024)) + " MB"
			);
			break;
		case "notify":
			switch(cntl.getArgument(0)) {
			case "messages":
				if (messenger != null) {
					System.err.print(T73.getTimeString() + " Notify Messages... ");
					messenger.notifyMessages();
					System.err.println("done.");
				}
				break;
			}
			break;
		case "export":
			switch(cntl.getArgument(0)) {
			case "index":
				System.err.print(T73.getTimeString() + " Export Index... ");
				indexMaker.exportIndex(new File(T73.ArchiveTop + "/var/export/index"), this);
				System.err.println("done.");
				break;
			}
			break;
		case "innovate":
			String folder = cntl.getArgument(0);
			if (TextUtility.textIsValid(folder)) {
				System.err.print(T73.getTimeString() + " Innovate... " + folder);
				tobeExit = operation(new T73Daemon.T73Event(new T73File(folder), T73Realm.OP.PROCESS, null));
			}
			break;
		}
		return tobeExit;
	}

	/**
	 * Entry for operation daemon.
	 *
	 * @param op the Operation
	 * @return the true if the daemon should be terminated, otherwise false
	 */
	private boolean executeOperation(WebDAVOperation op) {
		String reqCmd = op.getRequestCommand();
		if (op.isError()) return false;
		if (!TextUtility.textIsValid(reqCmd)) return false;
		switch (reqCmd) {
			default:
				System.err.println(T73.getTimeString() + " Unknown Command: " + reqCmd);
				op.print(System.out);
				break;
			case "GET":
			case "HEAD":
				break;
			case "POST":
			case "PROPFIND":
			case "PROPPATCH":
			case "OPTIONS":
			case "LOCK":
			case "UNLOCK":
				break;
			case "PUT":
				op.print(System.out);
				// PUT, DELETE and MKCOL process the target path, and COPY processes only the
				// destination. Read-only and property methods do nothing.
				return operation(new T73Daemon.T73Event(op.getTarget(), T73Realm.OP.PROCESS, op.getUser()));
			case "DELETE":
				op.print(System.out);
				return operation(new T73Daemon.T73Event(op.getTarget(), T73Realm.OP.PROCESS, op.getUser()));
			case "MKCOL":
				op.print(System.out);
				return operation(new T73Daemon.T73Event(op.getTarget(), T73Realm.OP.PROCESS, op.getUser()));
			case "COPY":
				op.print(System.out);
				return operation(new T73Daemon.T73Event(op.getDestination(), T73Realm.OP.PROCESS, op.getUser()));
			case "MOVE":
				op.print(System.out);
				// MOVE processes the destination first and then the source, so both governing
				// realms see the change. If the destination requests exit, the source is skipped.
				if (operation(new T73Daemon.T73Event(op.getDestination(), T73Realm.OP.PROCESS, op.getUser()))) return true;
				if (operation(new T73Daemon.T73Event(op.getTarget(), T73Realm.OP.PROCESS, op.getUser()))) return true;
				break;
		}
		return false;
	}

	/**
	 * Main daemon entry of type73d.
	 */
	@Override
	public void run() {
		all:
		while (true) {	// ================================================================
			//
			WebDAVOperation op = WebDAVOperation.getOldestOperation(T73.rdbDAVOperations);
			// Pending WebDAV operations always take precedence; controls are read only when no
			// operation is queued.
			if (op != null) {	// Realm Operation
				boolean tobeExit = executeOperation(op);
				// An operation row is deleted only after executeOperation() returns, while a
				// control row is deleted before it runs.
				op.delete();
				if (tobeExit) {
					System.err.print(T73.getTimeString() + " Waiting for Normal Daemons... ");
					// Shutdown order: drain queued jobs, then run idling jobs until none remain,
					// then the common division, then TERMINATE to every realm, and last the
					// DelayMover.
					executePersonnels(true);
					executeNormalDivisions(true);
					while (!realmDaemons.isEmpty()) {
						doSleep();	// execute until all operations finished
					}
					//
					idling(true);
					while (!realmDaemons.isEmpty()) {
						doSleep();	// execute until all idling finished
					}
					System.err.println("done.");
					//
					System.err.print(T73.getTimeString() + " Process Common Division... ");
					executeCommonDivision(true);
					System.err.println("done.");
					//
					System.err.print(T73.getTimeString() + " Closing... ");
					terminateAllRealms();
					System.err.println("done.");
					//
					System.err.print(T73.getTimeString() + " Terminate DelayMover... ");
					delayMover.terminate();
					System.err.println("done.");
					//
					break all;
				}
			} else {	// Daemon Control
				T73Control cntl = T73Control.getOldestControl(T73.rdbType73Control);
				if (cntl != null) {	// Daemon Control
					cntl.delete();
					boolean tobeExit = executeControl(cntl);
					if (tobeExit) {
						System.err.print(T73.getTimeString() + " Waiting for Normal Daemons... ");
						executePersonnels(true);
						executeNormalDivisions(true);
						while (!realmDaemons.isEmpty()) {
							doSleep();	// execute until all operations finished
						}
						//
						idling(true);
						while (!realmDaemons.isEmpty()) {
							doSleep();	// execute until all idling finished
						}
						System.err.println("done.");
						//
						System.err.print(T73.getTimeString() + " Process Common Division... ");
						executeCommonDivision(true);
						System.err.println("done.");
						//
						System.err.print(T73.getTimeString() + " Closing... ");
						terminateAllRealms();
						System.err.println("done.");
						//
						System.err.print(T73.getTimeString() + " Terminate DelayMover... ");
						delayMover.terminate();
						System.err.println("done.");
						//
						break all;
					}
				} else {	// Normal Process
					// The common division starts only when no realm it depends on has a running
					// daemon. Those are the realms with an aggregation folder, added in
					// initializeAllRealms().
					if (!dependRealmIsExecuting(commonDivision) && commonDivision.hasJob()) {
						executeCommonDivision(false);
					} else
					if (realmDaemons.isEmpty() && commonDivisionDaemon.isEmpty() && needToUpdateMachine) {
						needToUpdateMachine = false;
						System.err.println(T73.getTimeString() + " Update Machine Manager.");
						T73.updateMachineManager();
					} else {
						if (realmDaemons.isEmpty() && commonDivisionDaemon.isEmpty()) {
							idling(false);	// idling
						}
						//
						updateIndexPages(false);
						//
						doSleep();
					}
				}
			}
			// Each pass starts daemons for any realm that has gained a job, without waiting.
			executePersonnels(false);
			executeNormalDivisions(false);
		}
		//
		try {
			System.err.print(T73.getTimeString() + " Terminate IndexMaker... ");
			indexMaker.terminate();
			System.err.println("done.");
			//
			System.err.print(T73.getTimeString() + " Terminate Messenger... ");
			messenger.terminate();
			System.err.println("done.");
			//
		} catch (SQLException ex) {
			System.err.println(ex);
		}
		//
		Type73D.showGridStatistics();
		System.err.println(T73.getTimeString() + " ========== Terminated. ==========");
		//
		waitForWorkers();
		//
		Thread my = Thread.currentThread();
		System.err.println("My: " + my + " " + my.isDaemon());
		//
		Thread[] threads = new Thread[1000];
		int num = Thread.enumerate(threads);
		for (int i = 0; i < num; ++ i) {
			if (!threads[i].isDaemon()) System.err.println("Thread: " + threads[i] + " " + threads[i].isDaemon());
		}
		//
	}

	/**
	 * @param file the target data
	 *
	 * @return T73Realm associated with file
	 */
	@Override
	public T73Realm getGovernor(T73File file) {
		for (T73Realm r : allRealms) {
			if (r.isGovernor(file)) return r;
		}
		return null;
	}

	/**
	 * @param id the name of Realm
	 *
	 * @return the Realm which has id
	 */
	@Override
	public T73Realm getRealmByID(String id) {
		for (T73Realm r : allRealms) {
			if (id.equals(r.getID())) return r;
		}
		return null;
	}

	/**
	 * Entry for Operation Daemon.
	 *
	 * @param ev the T73Event
	 * @return true if the daemon should be terminated, otherwise false
	 */
	private boolean operation(T73Event ev) {
		System.out.println(T73.getTimeString() + " OP: " + ev.op + ", Path: " + ev.fn);
		boolean tobeExit = false;
		T73File file = ev.fn;
		if (file != null) {
			String dir = file.getParent();
			// Files directly in the global configuration folder are handled globally. Any other
			// file goes to the first realm in allRealms that governs it, always as a PROCESS
			// command whatever ev.op was. A file no realm governs is dropped.
			if (!T73File.GlobalConfigDir.equals(new T73File(dir))) {
				for (T73Realm r : allRealms) {
					if (r.isGovernor(ev.fn)) {
						r.addCommand(new T73Realm.Command(T73Realm.OP.PROCESS, ev.fn, ev.uid));
						return tobeExit;
					}
				}
			} else {
				tobeExit = operationGlobal(ev);
			}
		}
		//
		return tobeExit;
	}
	
	/**
	 * Process Event for global files.
	 *
	 * Target data has file name beginning with @.
	 *
	 * @param ev the T73Event
	 * @return the true if the daemon should be terminated, otherwise false
	 */
	private boolean operationGlobal(T73Event ev) {
		boolean tobeExit = false;
		//
		try {
			String fn = ev.fn.getName();
			// Loading a global input file returns true, which shuts the daemon down. Result files
			// are only re-saved, for any op, and never stop the daemon.
			if ("@設定.xls".equals(fn) && ev.op == T73Realm.OP.PROCESS) {
				Type73D.loadGlobalConfig(true);
				tobeExit = true;
			} else
			if ("@user.xls".equals(fn) && ev.op == T73Realm.OP.PROCESS) {
				T73User.load(true);
				notifyContextChanged();
				tobeExit = true;
			} else
			if ("@group.xls".equals(fn) && ev.op == T73Realm.OP.PROCESS) {
				T73Group.loadGlobalGroup(true, Type73D.divisions);
				notifyContextChanged();
				tobeExit = true;
			} else
			if ("@設定-結果.xls".equals(fn)) {
				Type73D.saveGlobalConfig();
			} else
			if ("@user-結果.xls".equals(fn)) {
				T73User.save();
			} else
			if ("@group-結果.xls".equals(fn)) {
				T73Group.saveGlobalGroup(Type73D.divisions);
			}
		} catch (UTLFException | IOException ex) {
			System.err.println(ex);
		}
		return tobeExit;
	}

	/**
	 * Update the rdbStatus by specified status.
	 *
	 * @param realm the target realm
	 * @param status the status
	 */
	private void updateRealmStatus(T73Realm realm, String status) {
		try {
			String id = realm.getID();
			if (TextUtility.textIsValid(status)) {
				// There is at most one status row per realm ID. A status that is not valid text
				// removes the row instead.
				T73.t73rdb_cluster.deleteAndInsert(rdbStatus, new PgRDB.Where(c_StatusRealm.eq(id)),
					c_StatusRealm.createValue(id),
					c_StatusStatus.createValue(status)
				);
			} else {
				T73.t73rdb_cluster.deleteFrom(rdbStatus, new PgRDB.Where(c_StatusRealm.eq(id)));
			}
		} catch (SQLException ex) {
			System.err.println("updateRealmStatus(" + status + "):" + ex);
		}
	}

	/**
	 * Update all rdbStatus by specified status.
	 *
	 * @param status the status
	 * @param force true if the status is updated forcibly
	 */
	private void updateAllRealmsStatus(String status, boolean force) {
		for (T73Realm r : personnels) {
			// Without force, realms whose daemon is running keep their current status rather than
			// being overwritten.
			if (!force && realmDaemons.containsKey(r)) continue;
			updateRealmStatus(r, status);
		}
		for (T73Realm r : normalDivisions) {
			if (!force && realmDaemons.containsKey(r)) continue;
			updateRealmStatus(r, status);
		}
		if (force || !commonDivisionDaemon.containsKey(commonDivision)) {
			updateRealmStatus(commonDivision, status);
		}
	}

	/**
	 * The sub class for thread control.
	 */
	class T73RealmDaemon extends Thread {

		Map<T73Realm, T73RealmDaemon> myRealmDaemons;
		T73Realm realm;
		Thread parent;

		/**
		 * Create realmDaemon.
		 *
		 * @param daemons the Map to store the daemon threads
		 * @param r the target realm
		 *
		 * @see #realmDaemons
		 */
		T73RealmDaemon(Map<T73Realm, T73RealmDaemon> daemons, T73Realm r) {
			myRealmDaemons = daemons;
			realm = r;
			parent = Thread.currentThread();
		}

		/**
		 * Execute realmDaemon.
		 *
		 * Status of the realm should be
		 * "処理中" - processing (in this method)
		 * or
		 * "処理待" - waiting if the realm has job or null
		 *
		 * @see #realmDaemons
		 */
		@Override
		public void run() {
			// Status is "処理中" while execute() runs. Afterwards it becomes "処理待" if more work is
			// queued, or is cleared otherwise.
			try {
				//
				updateRealmStatus(realm, "処理中");	// start
				realm.execute();
				//
				updateRealmStatus(realm, (realm.hasJob()) ? "処理待" : null);	// waiting if the realm has job, otherwise clear
				//
			} catch (Exception ex) {
				ex.printStackTrace(System.err);
			} finally {
				//
				myRealmDaemons.remove(realm);
				//
			}
			// Wakes the main loop early from doSleep(), so it sees the finished daemon without
			// waiting out the rest of POLLING_DURATION. The removal from the map in the finally
			// block runs first, and the wait loops poll that map, so the map already shows this
			// realm as stopped.
			parent.interrupt();
		}
	}

	/**
	 * @return T73CommonDivision
	 */
	@Override
	public T73CommonDivision getCommonDivision() {
		return commonDivision;
	}

	//
	private Map<T73Realm, T73RealmDaemon> realmDaemons = Collections.synchronizedMap(new HashMap<>());
	private Map<T73Realm, T73RealmDaemon> commonDivisionDaemon = Collections.synchronizedMap(new HashMap<>());
	//

	/**
	 * @param realm the target Realm
	 * @return true if the Realm which the realm depends on is running
	 *
	 * @see #realmDaemons
	 */
	private boolean dependRealmIsExecuting(T73Realm realm) {
		for (T73Realm r : allRealms) {
			if (!realm.dependsOn(r)) continue;
			if (realmDaemons.containsKey(r)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Start specified T73RealmDaemon.
	 *
	 * If the realmDaemon is already running or has no job, it will not be started.
	 *
	 * @param realm the target realm
	 *
	 * @see #realmDaemons
	 */
	private void startRealmDaemon(T73Realm realm) {
		// The common division is tracked in its own map. Because of this, dependRealmIsExecuting()
		// and the realmDaemons.isEmpty() checks ignore it, and "all normal daemons idle" can be
		// true while it runs.
		Map<T73Realm, T73RealmDaemon> daemonMap = (realm == commonDivision) ? commonDivisionDaemon : realmDaemons;
		if (daemonMap.containsKey(realm)) return;	// already executing
		if (!realm.hasJob()) return;	// no job
		//
		T73RealmDaemon th = new T73RealmDaemon(daemonMap, realm);
		// Put in the map before start(). If the order were reversed, the thread's own remove()
		// could run before put(), leaving a stale entry. The realm would then never be started
		// again, and every wait loop would spin forever.
		daemonMap.put(realm, th);
		th.start();
	}

	/**
	 * Execute realms which have job.
	 *
	 * @param realms the target List of Realms
	 * @param daemons the Map of T73RealmDaemon
	 * @param wait true to wait until the execution completes, false to return immediately
	 * @return true if any daemon is still running
	 *
	 * @see #realmDaemons
	 */
	private boolean executeRealms(List<? extends T73Realm> realms, Map<T73Realm, T73RealmDaemon> daemons, boolean wait) {
		while (true) {
			boolean empty = true;
			for (T73Realm r : realms) {
				if (!r.hasJob()) continue;
				empty = false;
				if (daemons.containsKey(r)) continue;
				//
				if (r.commandQueueIsEmpty() && r.hasIdlingJob()) {
					// A realm that has only idling work gets a dummy IDLING command, so that
					// starting its daemon has something to execute.
					r.addCommand(new T73Realm.Command(T73Realm.OP.IDLING, new T73File(), null));	// add idling dummy command, to invoke processIdling()
				}
				startRealmDaemon(r);	// check & start daemon for realm
			}
			// With wait false this returns after one pass. With wait true it loops until none of
			// these realms has a job and none of their daemons is running. The result tells
			// whether any daemon is still running.
			if (!wait || (empty && daemons.isEmpty())) return !daemons.isEmpty();
			doSleep();
		}
	}

	/**
	 * Execute normalDivisions' realms which have job.
	 */
	private boolean executeNormalDivisions(boolean wait) {
		return executeRealms(normalDivisions, realmDaemons, wait);
	}

	/**
	 * Execute personnels' realms which have job.
	 */
	private boolean executePersonnels(boolean wait) {
		return executeRealms(personnels, realmDaemons, wait);
	}

	/**
	 * Execute commonDivision's realm which has job.
	 */
	private boolean executeCommonDivision(boolean wait) {
		// The common division is wrapped as a single-element list so it can share executeRealms().
		return executeRealms(Arrays.asList(new T73CommonDivision[]{ commonDivision }), commonDivisionDaemon, wait);
	}

	/**
	 * Processes Idling.
	 *
	 * @param realm the target realm
	 * @param daemons the Map of T73RealmDaemon
	 * @return true if the realm has no idling job
	 *
	 * @see #realmDaemons
	 */
	private boolean idling(T73Realm realm, Map<T73Realm, T73RealmDaemon> daemons) {
		// True means "nothing left to idle". False means idling is pending or already running in a
		// daemon.
		if (!realm.hasIdlingJob()) return true;
		if (daemons.containsKey(realm)) return false;
		//
		if (realm.commandQueueIsEmpty()) {
			realm.addCommand(new T73Realm.Command(T73Realm.OP.IDLING, new T73File(), null));	// add idling dummy command, to invoke processIdling()
		}
		startRealmDaemon(realm);	// check & start daemon for realm
		//
		return false;
	}

	/**
	 * Execute Idling.
	 *
	 * If wait is true, wait until no realm has idling job.
	 *
	 * @param wait true to wait until the execution completes, false to return immediately
	 */
	private void idling(boolean wait) {
		while (true) {
			boolean empty = true;
			for (T73Realm realm : personnels) {
				if (!idling(realm, realmDaemons)) empty = false;
			}
			for (T73Realm realm : normalDivisions) {
				if (!idling(realm, realmDaemons)) empty = false;
			}
			if (!idling(commonDivision, commonDivisionDaemon)) empty = false;
			// With wait true, this returns only after a full pass in which no realm reported
			// idling work.
			if (!wait || empty) break;
			doSleep();
		}
	}

	/**
	 * Includes all realms: personnels, normalDivisions, and commonDivision
	 */
	List<T73Realm> allRealms = new ArrayList<>();
	private List<T73Realm> getAllRealms_reverse() {
		List<T73Realm> list = new ArrayList<>(allRealms);
		Collections.reverse(list);
		return list;
	}

	/**
	 * Set manager and initialize all realms.
	 */
	void initializeAllRealms() {
		commonDivision = new T73CommonDivision();
		//
		allRealms = new ArrayList<>();
		// Order matters. getGovernor() and operation() take the first match, so the common
		// division wins, then normal divisions, then personnel. operateAllRealms() walks this list
		// in reverse.
		allRealms.add(commonDivision);
		allRealms.addAll(normalDivisions);
		allRealms.addAll(personnels);
		//
		for (T73Realm r : allRealms) {
			if (r == commonDivision) continue;
			// Realms with an aggregation folder must not be executing while the common division
			// runs.
			if (r.getHasAggregationFolder().isTrue()) commonDivision.addDependRealm(r);
		}
		//
		for (T73Realm r : allRealms) {
			r.setManager(this);
		}
		//
		operateAllRealms(T73Realm.OP.INITIALIZE);
		executePersonnels(true);
		executeNormalDivisions(true);
		executeCommonDivision(true);
		//
		operateAllRealms(T73Realm.OP.NOP);
		executePersonnels(true);
		executeNormalDivisions(true);
		executeCommonDivision(true);
		//
		System.out.println("done.");
	}

	private void operateAllRealms(T73Realm.OP op) {
		// Idle realms are marked waiting before the command is queued; running realms keep their
		// status.
		updateAllRealmsStatus("処理待", false);
		System.out.print(T73.getTimeString() + " " + op + " dispatch to All Realms... ");
		// Every realm gets the command, personnel first and the common division last.
		for (T73Realm r : getAllRealms_reverse()) {
			r.addCommand(new T73Realm.Command(op, new T73File(), null));
		}
		System.out.println("done.");
	}

	void terminateAllRealms() {
		// Jobs already queued finish before TERMINATE is queued behind them.
		executePersonnels(true);
		executeNormalDivisions(true);
		executeCommonDivision(true);
		//
		operateAllRealms(T73Realm.OP.TERMINATE);
		executePersonnels(true);
		executeNormalDivisions(true);
		executeCommonDivision(true);
		//
		System.out.println("done.");
	}

	private void updateIndexPages(boolean force) {
		IndexMaker.makeIndexPages(this, force);
	}

	T73Message messenger;

	/**
	 * @param file the target data
	 * @param user the target user
	 * @return always false
	 */
	@Override
	public boolean isReadableBy(T73File file, T73User user) {
		return false;
	}

	/**
	 * @param recipient the target of the message
	 * @param path target path of the message
	 * @param operator the user who sends the message
	 * @param comment the content of the message
	 */
	@Override
	public void dispatchMessage(T73User.UID recipient, T73File path, T73User.UID operator, String comment) {
		if (messenger != null) messenger.dispatchMessage(recipient, path, operator, comment);
	}

}
