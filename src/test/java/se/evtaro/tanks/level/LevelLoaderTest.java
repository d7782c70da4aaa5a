/*
 * Checks which levels LevelLoader keeps and in what order once a second app's levels are added.
 * Before each test a package is installed with an activity that answers the level-holder intent.
 * The package gets a Resources whose lookup of "levels" returns the game's own array id, and whose
 * raw resources serve the documents in PACK_LEVELS. The loader then mixes these documents with the
 * game's levels, filtered by the arguments given.
 */
package se.evtaro.tanks.level;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import se.evtaro.tanks.R;

@RunWith(RobolectricTestRunner.class)
public class LevelLoaderTest {

	static final String PACK = "se.evtaro.levelpack";

	/**
	 * Every generated document has both start points, so only its name and the extra elements tell
	 * the levels apart.
	 */
	private static String level(String name, String more) {
		return "<level><name>" + name + "</name><app-package>" + PACK + "</app-package>"
				+ "<package>se.evtaro.tanks</package>" + more
				+ "<objects><object special=\"a-start-point\"><args><x>100</x><y>100</y></args></object>"
				+ "<object special=\"b-start-point\"><args><x>700</x><y>100</y></args></object></objects></level>";
	}

	/** The levels of a second installed app that holds levels for the game. */
	static final String[] PACK_LEVELS = {
			level("Pack easy", "<difficulty>easy</difficulty>"),
			level("Pack too new", "<minVersion>3</minVersion>"),
			level("Pack duel", "<constraints><multiplayer/></constraints>"),
			"<level><name>Pack broken</name><app-package>" + PACK,
	};

	/**
	 * Installs the level pack. Its resources are the game's own, with the pack's documents in
	 * place of the game's level files.
	 */
	@Before
	public void installLevelPack() {
		Application app = RuntimeEnvironment.getApplication();
		final Resources own = app.getResources();
		TypedArray ids = own.obtainTypedArray(R.array.levels);
		final List<Integer> levelIds = new ArrayList<Integer>();
		for (int i = 0; i < ids.length(); i++) {
			levelIds.add(ids.getResourceId(i, 0));
		}
		ids.recycle();
		@SuppressWarnings("deprecation")
		Resources pack = new Resources(own.getAssets(), own.getDisplayMetrics(), own.getConfiguration()) {
			@Override
			public int getIdentifier(String name, String type, String packageName) {
				return "levels".equals(name) && PACK.equals(packageName) ? R.array.levels : 0;
			}

			@Override
			public InputStream openRawResource(int id) {
				// The id's position in the game's level array picks the pack document at the same
				// position in PACK_LEVELS.
				return new ByteArrayInputStream(PACK_LEVELS[levelIds.indexOf(id)].getBytes(StandardCharsets.UTF_8));
			}
		};
		PackageInfo info = new PackageInfo();
		info.packageName = PACK;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = PACK;
		ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
		packageManager.installPackage(info);
		ComponentName holder = new ComponentName(PACK, PACK + ".Levels");
		packageManager.addActivityIfNotPresent(holder);
		// The pack is found as a level holder through an activity with this intent action, and the
		// resources registered next supply its levels.
		packageManager.addIntentFilterForActivity(holder, new IntentFilter("se.evtaro.tanks.LEVEL_HOLDER"));
		ShadowPackageManager.resources.put(PACK, pack);
	}

	static List<String> names(List<LevelLoader.Level> levels) {
		List<String> names = new ArrayList<String>();
		for (LevelLoader.Level l : levels) {
			names.add(l.getName());
		}
		return names;
	}

	@Test
	public void levelsAreKeptByConstraintsAndVersionAndSortedByDifficultyThenName() {
		Application app = RuntimeEnvironment.getApplication();
		LevelLoader loader = new LevelLoader(app);
		// Neither "Pack too new", which needs version 3, nor the cut-off "Pack broken" appears.
		// "Pack duel", which is limited to multiplayer, appears only in the second list.
		assertEquals(List.of("Practice", "Grass", "Pack easy", "Gravel"),
				names(loader.findCompatibleLevels(app, "singleplayer", "paid", "")));
		assertEquals(List.of("Pack easy", "Black dirt", "Pack duel"),
				names(loader.findCompatibleLevels(app, "multiplayer", "paid")));
		// A pack level's id is the hash of its package, a dot and its name.
		assertEquals(("se.evtaro.levelpack.Pack easy").hashCode(),
				loader.findCompatibleLevels(app, "singleplayer").get(2).getId());
	}
}
