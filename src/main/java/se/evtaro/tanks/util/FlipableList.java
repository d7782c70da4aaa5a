package se.evtaro.tanks.util;

import java.util.ArrayList;

/* <param>partitions</param> lists are created, each with <param>partitionSize</param> capacity.
 * These lists are flipped with every flip command, and the lastly filled
 * list is returned.
 * These list are used to have a threadsafe way to store objects at different points in time
 * and having a threadsafe method to retrieve these objects (using flipAndRetrieve())
 */
public class FlipableList<E> extends Statistic{
	/**
	 * Default capacity of each list and default number of lists.
	 */
	private static final int COUNT = 5;
	private static final int ARRAYS = 2;
	private int mIdx = 0;
	private ArrayList<ArrayList<E>> mFlip;

	// Stat
	private int mStatCnt = 0;
	private float mStatAvgLoad = 0;
	private float mStatMaxLoad = 0;

	public FlipableList(int partitions, int partitionSize){
		// The index cycles through all partitions.
		mFlip = new ArrayList<ArrayList<E>>(partitions);
		for (int i=0; i<partitions; i++)
			mFlip.add(new ArrayList<E>(partitionSize));
		mIdx = 0;
	}
	public FlipableList(){
		this(ARRAYS, COUNT);
	}

	public void add(E elem) {
		synchronized (mFlip) {
			ArrayList<E> l = mFlip.get(mIdx);
			l.add(elem);
		}
	}

	/**
	 * Returns the list filled since the last flip and clears the next one for new adds. With two
	 * lists, the returned list is cleared on the following flip, so it must be used before then.
	 */
	public ArrayList<E> flipAndRetrieve(){
		synchronized(mFlip){
			ArrayList<E> ret = mFlip.get(mIdx);
			// Stat
			mStatAvgLoad += ((ret.size() - mStatAvgLoad)/(++mStatCnt));
			if (ret.size() > mStatMaxLoad)
				mStatMaxLoad = ret.size();

			mIdx++;
			mIdx = mIdx == mFlip.size() ? 0:mIdx;
			mFlip.get(mIdx).clear();
			return ret;
		}
	}

	/** Returns the average load of this instance.
	 */
	public float getAverageLoad(){
		return mStatAvgLoad;
	}

	/** Returns the max load of this instance */
	public float getMaxLoad(){
		return mStatMaxLoad;
	}

	@Override
	public String getStats() {
		return "[FlipableList-" + getStatisticName() + ", " + mStatMaxLoad + " max load, " + mStatAvgLoad + " average load]";
	}
}
