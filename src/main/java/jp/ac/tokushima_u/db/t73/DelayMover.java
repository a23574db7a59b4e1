/*
 * Runs one background thread that holds a queue of file moves and performs each move once DELAY
 * milliseconds have passed since it was queued. Callers add moves with move and end the thread
 * with terminate, and both calls wake the thread. The thread sleeps until the head of the queue is
 * due, takes it off the queue and moves the file. The queue and the terminated flag are guarded by
 * the object's monitor, while the disk work runs outside the monitor, so callers never wait on a
 * move.
 */
package jp.ac.tokushima_u.db.t73;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;

/**
 * A thread that moves queued files to their place once a short delay has passed.
 */
public class DelayMover extends Thread {
	static final long DELAY = 1000L;	// msec

	private static class Move {
		final File from, to;
		/**
		 * The due time is fixed when the move is queued. For example, a move queued at 5000 ms is
		 * due at 6000 ms.
		 */
		final long time = System.currentTimeMillis() + DELAY;
		Move(File from, File to){ this.from = from; this.to = to; }
	}

	private final LinkedList<Move> queue = new LinkedList<>();
	private boolean terminated = false;

	/** Queues the move of the file from to the place to. */
	public synchronized void move(File from, File to){
		queue.add(new Move(from, to));
		notifyAll();
	}

	/** Lets the thread finish its queue and end. */
	public synchronized void terminate(){
		terminated = true;
		notifyAll();
	}

	@Override
	public void run(){
		while(true){
			Move m;
			synchronized(this){
				// The thread ends only after terminate and once the queue is empty, so moves that
				// are already queued still happen.
				if(queue.isEmpty() && terminated) return;
				m = queue.peek();
				// If the head is due at 6000 and the time is now 5400, left is 600 and the thread
				// waits up to 600 ms. An empty queue gives 0, and wait(0) waits until move or
				// terminate calls notifyAll.
				long left = (m == null) ? 0 : m.time - System.currentTimeMillis();
				if(m == null || left > 0){
					try{
						wait(left);
					}catch(InterruptedException ignore){
					}
					// Waking early, by a notify or an interrupt, only loops back and recomputes
					// the wait.
					continue;
				}
				// Moves leave the queue in the order they were queued, and only once the head is
				// due.
				queue.poll();
			}
			try{
				// Creates the missing folders of the target before moving into it.
				m.to.getParentFile().mkdirs();
				try{
					// replaces the file at once, where both are on one file system
					Files.move(m.from.toPath(), m.to.toPath(), StandardCopyOption.ATOMIC_MOVE);
				}catch(AtomicMoveNotSupportedException ex){
					// This path is taken when the source and target are on different file systems;
					// any existing target is replaced.
					Files.move(m.from.toPath(), m.to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}catch(IOException ex){
				// A failed move is printed and dropped, and the loop goes on with the next one.
				System.err.println("DelayMover: " + ex);
			}
		}
	}
}
