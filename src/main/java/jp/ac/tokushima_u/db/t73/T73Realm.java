/*
 * Keeps one folder-backed realm per sheet row and runs the commands queued to it. Any thread may
 * call addCommand, while execute drains the queue one command at a time, so commands queued during
 * the drain, as processAll does, run within the same drain. Each PROCESS updates the manager's
 * content index, hands paths in the aggregation folder to the common division and messages the
 * realm's recipients other than the operator. The manager must be set through setManager before
 * PROCESS or IMPORT run, since both read it with no null check.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import jp.ac.tokushima_u.db.utlf.content.UArray;

import org.apache.poi.ss.usermodel.Sheet;

/**
 * A realm: a division or a person with its folder, which executes the commands queued to it.
 */
public abstract class T73Realm {
	/** Operations of a command. */
	public enum OP {
		INITIALIZE, NOP, TERMINATE, PROCESS, PROCESS_ALL, SCAN_CONFIG, IMPORT, RECONFIGURE,
		CHECK_REPLICATED, CHECK_REPLICATED_BODY, UPDATE_GROUP_RESULT, IDLING
	}

	/** A command to a realm: the operation, its path and the user who caused it, or null. */
	public static class Command {
		final OP op;
		final T73File file;
		final T73User.UID uid;
		public Command(OP op, T73File file, T73User.UID uid){
			this.op = op;
			this.file = file;
			this.uid = uid;
		}
	}

	/** A flag cell of a sheet: ○, 1 or TRUE is true. */
	public static class Flag {
		private final boolean value;
		/**
		 * The whole text is matched with no trimming: "○", "1", "true" or "True" give true, while
		 * "0", "" or " 1" give false.
		 */
		Flag(String text){ value = text.equals("○") || text.equals("1") || text.equalsIgnoreCase("TRUE"); }
		public boolean isTrue(){ return value; }
	}

	/** The name of the aggregation folder in a realm's folder. */
	static final String AGGREGATION_FOLDER = "集計";

	/** The cells ID, 名称, フォルダ, 作成, 集計 of the realm's row. */
	private final List<String> row;
	private final T73File folder;
	protected T73Manager manager;
	private final LinkedList<Command> queue = new LinkedList<>();

	T73Realm(List<String> cells){
		// Copied and padded to five cells so the getters below never go out of range; a row of
		// three cells gets two "" and both its flags read false.
		row = new ArrayList<>(cells);
		while(row.size() < 5) row.add("");
		// The folder is fixed from the フォルダ cell at construction.
		folder = new T73File(row.get(2));
	}

	/** Makes a realm of each row of a sheet but the header. */
	static <R extends T73Realm> List<R> makeList(UArray rows, Function<List<String>, R> maker){
		List<R> list = new ArrayList<>();
		// Starts at 1 to skip the header row; a sheet with only a header gives an empty list.
		for(int i = 1; i < rows.size(); i++) list.add(maker.apply(rows.get(i).asArray().getTexts()));
		return list;
	}

	/** Writes the header and the row of each realm. */
	static void makeSheet(T73Workbook book, Sheet sheet, List<? extends T73Realm> realms){
		book.addRow(sheet, "ID", "名称", "フォルダ", "作成", AGGREGATION_FOLDER);
		// After padding every row has at least five cells, so each written row fills all header
		// columns, with "" for cells that were missing.
		for(T73Realm r : realms) book.addRow(sheet, r.row.toArray(new String[0]));
	}

	public String getID(){ return row.get(0); }
	public String getName(){ return row.get(1); }
	public T73File getFolder(){ return folder; }
	public Flag getCreation(){ return new Flag(row.get(3)); }
	public Flag getHasAggregationFolder(){ return new Flag(row.get(4)); }
	public void setManager(T73Manager m){ manager = m; }

	/** @return the aggregation folder in the realm's folder */
	T73File getAggregationFolder(){ return folder.concatenate(AGGREGATION_FOLDER); }

	/**
	 * The queue is guarded by this object's monitor, and these three are its only accessors, so
	 * other threads may add while execute runs.
	 */
	public synchronized void addCommand(Command c){ queue.add(c); }
	public synchronized boolean commandQueueIsEmpty(){ return queue.isEmpty(); }
	private synchronized Command pollCommand(){ return queue.poll(); }

	/** @return true if a command is queued or idling work waits */
	public boolean hasJob(){ return !commandQueueIsEmpty() || hasIdlingJob(); }

	/** @return true if idling work waits */
	public boolean hasIdlingJob(){ return false; }

	/** @return true if this realm must not run while r runs */
	public boolean dependsOn(T73Realm r){ return false; }

	/** @return true if f is the realm's folder or below it */
	public boolean isGovernor(T73File f){ return f.isBelow(folder); }

	/** @return the users told of a change in the realm */
	abstract Collection<T73User.UID> getRecipients();

	/** @return the groups written to the realm's @group-結果.xls */
	abstract Collection<T73Group> getGroups();

	/** Runs every queued command. */
	public void execute(){
		// Polls until the queue is empty, so commands added during the loop, by processAll or by
		// other threads, run before it returns.
		for(Command c = pollCommand(); c != null; c = pollCommand()){
			if(!T73.type73_quiet) System.err.println(T73.getTimeString() + " " + getID() + ": " + c.op + " " + c.file);
			try{
				execute(c);
			}catch(IOException ex){
				// An IOException ends only its own command; a runtime exception leaves the loop,
				// and the remaining commands stay queued for the next call.
				System.err.println(getID() + ": " + ex);
			}
		}
	}

	void execute(Command c) throws IOException {
		switch(c.op){
		case INITIALIZE:
		case RECONFIGURE:
			// mkdirs runs whether or not the folder exists, so RECONFIGURE recreates a folder that
			// was removed.
			folder.getFile().mkdirs();
			if(getHasAggregationFolder().isTrue()) getAggregationFolder().getFile().mkdirs();
			// Only INITIALIZE, and only in reconstruction mode, queues a PROCESS of every file.
			if(c.op == OP.INITIALIZE && T73.type73_reconstruction) processAll(f -> true);
			break;
		case PROCESS:
			process(c.file, c.uid);
			break;
		case PROCESS_ALL:
			processAll(f -> true);
			break;
		case SCAN_CONFIG:
			// Takes only files whose name begins with "@", such as "@memo.txt".
			processAll(f -> f.getName().startsWith("@"));
			break;
		case IMPORT:
			// Takes files the index does not yet hold; with no index maker the predicate is false
			// for every file, so nothing is queued.
			processAll(f -> manager.indexMaker != null && !manager.indexMaker.contains(this, f));
			break;
		case UPDATE_GROUP_RESULT:
			T73Group.saveGroups(folder.concatenate("@group-結果.xls"), getGroups());
			break;
		// NOP, TERMINATE, IDLING and the two CHECK_REPLICATED operations do nothing in this
		// method.
		default:
			break;
		}
	}

	/** Queues a PROCESS of each file below the folder that the filter takes. */
	private void processAll(Predicate<T73File> filter){
		for(T73File f : listFiles(folder)){
			// The null user makes process send no message for these files.
			if(filter.test(f)) addCommand(new Command(OP.PROCESS, f, null));
		}
	}

	/** @return the files below the folder, or the path itself if it is a file */
	static List<T73File> listFiles(T73File f){
		List<T73File> list = new ArrayList<>();
		// listFiles gives null for a path that is not a directory or cannot be read; a regular
		// file then yields itself, and a missing path an empty list.
		File[] children = f.getFile().listFiles();
		if(children == null){
			if(f.getFile().isFile()) list.add(f);
			return list;
		}
		// The recursion collects only regular files; directories add nothing themselves, and an
		// empty one adds nothing at all.
		for(File child : children) list.addAll(listFiles(f.concatenate(child.getName())));
		return list;
	}

	/** Puts the path in the content index, or takes it out when gone; hands on a path of the aggregation folder; tells the recipients. */
	void process(T73File f, T73User.UID operator){
		// For a removed path listFiles gives an empty list, and the index is updated with that.
		if(manager.indexMaker != null) manager.indexMaker.update(this, f, listFiles(f));
		if(getHasAggregationFolder().isTrue() && f.isBelow(getAggregationFolder())){
			manager.getCommonDivision().handOver(this, f);
		}
		// Paths queued without a user, as by processAll, are indexed but announced to nobody.
		if(operator == null) return;
		// The comment depends on whether the path exists after the change.
		String comment = f.getFile().exists() ? "updated" : "deleted";
		for(T73User.UID r : getRecipients()){
			// The operator is skipped: with recipients a, b and c and operator b, only a and c get
			// a message.
			if(!r.equals(operator)) manager.dispatchMessage(r, f, operator, comment);
		}
	}
}
