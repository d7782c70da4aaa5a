package se.evtaro.tanks.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows every live Statistic and logs them all on print. Statistics are held weakly, so being
 * registered does not keep one alive.
 */
public class StatisticsManager {

	private static StatisticsManager sInstance;

	private final Set<Statistic> mStatistics =
			Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Statistic, Boolean>()));

	public static synchronized StatisticsManager getInstance() {
		if (sInstance == null) {
			sInstance = new StatisticsManager();
		}
		return sInstance;
	}

	public void register(Statistic s) {
		mStatistics.add(s);
	}

	public void unregister(Statistic s) {
		mStatistics.remove(s);
	}

	public void print() {
		ArrayList<Statistic> statistics;
		synchronized (mStatistics) {
			statistics = new ArrayList<Statistic>(mStatistics);
		}
		for (Statistic s : statistics) {
			Log.d(s.getStatisticName() + ": " + s.getStats());
		}
	}
}
