/*
 * Pairs a ReentrantLock with a Condition created from it. Await and signal must only be called
 * while the lock is held.
 */
package se.evtaro.tanks.util;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class GameLock {
	public ReentrantLock lock;
	public Condition condition;

	public GameLock(){
		lock = new ReentrantLock();
		condition = lock.newCondition();
	}

}
