package se.evtaro.tanks.game;

import android.util.Pair;

public class GameResult {
	
	public static int LOCAL = 1;
	public static int REMOTE = 2;
	
	private int mLocal;
	private int mRemote;
	private int mLocalShotsFired;

	public GameResult(int nbrOfLocalLifes, int nbrOfRemoteLifes, int nbrOfLocalShotsFired) {
		mLocal = nbrOfLocalLifes;
		mRemote = nbrOfRemoteLifes;
		mLocalShotsFired = nbrOfLocalShotsFired;
	}

	/**
	 * mRemote stays 0, so getWinner() returns LOCAL whenever any local life is left.
	 */
	public GameResult(int nbrOfLocalLifes) {
		mLocal = nbrOfLocalLifes;
	}

	/**
	 * Gets pair of two values
	 * @return Pair, first int - nbr of local lifes left, second int - nbr of remote lifes left
	 */
	public Pair<Integer, Integer> getScores() {
		return Pair.create(mLocal, mRemote);
	}

	/**
	 * A tie counts as a REMOTE win.
	 */
	public int getWinner() {
		return mLocal > mRemote ? LOCAL : REMOTE;
	}

	public int getNbrOfLocalShotsFired() {
		return mLocalShotsFired;
	}

}
