/*
 * Manages the common division, whose realms with aggregation folders hand it paths to copy into
 * its own folder as /(realm ID)/(file name). handOver only records a path; the IDLING command
 * later replicates everything recorded. The CHECK commands compare each dependent realm's files
 * with their replicas and record the ones that differ. Each replica is written by copying to a
 * temporary file that the manager's DelayMover moves into place after its delay. The handed map is
 * the only state shared between threads, and it is guarded by the object's monitor.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The common division, folder 共通: it replicates the files of the realms' aggregation folders to
 * /共通/(realm ID)/(name) in idle time.
 */
public class T73CommonDivision extends T73Division {
	static final String ID = "共通";

	/**
	 * The realms whose aggregation folders are replicated; dependsOn answers from this list.
	 */
	private final List<T73Realm> dependRealms = new ArrayList<>();
	/** Paths handed by the realms that hold them, to be replicated when idling. */
	private final Map<T73File, T73Realm> handed = new LinkedHashMap<>();

	public T73CommonDivision(){
		// Builds the realm from a fixed row made of ID and the folder path "/共通" instead of a
		// sheet row.
		super(List.of(ID, ID, "/" + ID, "○"));
	}

	/** @param r a realm with an aggregation folder, which must not run while this runs */
	public void addDependRealm(T73Realm r){ dependRealms.add(r); }

	@Override
	public boolean dependsOn(T73Realm r){ return dependRealms.contains(r); }

	/** Takes a path of the realm's aggregation folder, to be replicated when idling. */
	synchronized void handOver(T73Realm realm, T73File f){ handed.put(f, realm); }

	@Override
	public synchronized boolean hasIdlingJob(){ return !handed.isEmpty(); }

	@Override
	Collection<T73User.UID> getRecipients(){ return Collections.emptyList(); }

	@Override
	Collection<T73Group> getGroups(){ return T73Group.getGroups(); }

	/** @return the replica of the realm's file */
	private T73File replicaOf(T73Realm realm, T73File f){
		// Only the file's last name is kept. For realm "div1" and file "/div1/x/a.xls", the
		// replica is (this folder)/div1/a.xls.
		return getFolder().concatenate(realm.getID()).concatenate(f.getName());
	}

	@Override
	void execute(Command c) throws IOException {
		switch(c.op){
		case IDLING:
			Map<T73File, T73Realm> taken;
			synchronized(this){
				// Takes a copy of the map and clears it under the lock, so handOver can go on
				// while the slow copying runs outside the lock.
				taken = new LinkedHashMap<>(handed);
				handed.clear();
			}
			for(Map.Entry<T73File, T73Realm> en : taken.entrySet()) replicate(en.getValue(), en.getKey());
			break;
		case CHECK_REPLICATED:
		case CHECK_REPLICATED_BODY:
			for(T73Realm r : dependRealms){
				for(T73File f : listFiles(r.getAggregationFolder())){
					File replica = replicaOf(r, f).getFile();
					// A missing replica or a size difference is enough to hand the file over
					// again. CHECK_REPLICATED_BODY also compares every byte, reading both files
					// whole into memory.
					if(!replica.isFile() || replica.length() != f.getFile().length()
						|| (c.op == OP.CHECK_REPLICATED_BODY && !Arrays.equals(Files.readAllBytes(replica.toPath()), Files.readAllBytes(f.getFile().toPath())))){
						handOver(r, f);
					}
				}
			}
			break;
		default:
			// Other operations are handled by the division's own execute.
			super.execute(c);
		}
	}

	/** Copies each file of the path to a temporary file that the DelayMover moves to its replica, or removes the replica of a path that is gone. */
	private void replicate(T73Realm realm, T73File f) throws IOException {
		// A path that has gone from the aggregation folder removes its replica instead.
		if(!f.getFile().exists()){
			Files.deleteIfExists(replicaOf(realm, f).getFile().toPath());
			return;
		}
		for(T73File file : listFiles(f)){
			// String.matches needs the whole name to match a pattern; a name matching any pattern
			// is skipped.
			if(T73.noReplicateRegexs.stream().anyMatch(file.getName()::matches)) continue;
			// The copy goes to a temporary file in daemonTempDir, so the replica is replaced in a
			// single move rather than written in place.
			File temp = File.createTempFile("t73", ".tmp", new File(T73.daemonTempDir));
			Files.copy(file.getFile().toPath(), temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
			manager.delayMover.move(temp, replicaOf(realm, file).getFile());
		}
	}
}
