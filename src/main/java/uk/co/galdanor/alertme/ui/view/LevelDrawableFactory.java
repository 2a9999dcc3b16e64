/*
 * Maps a numeric level to a drawable through a list of ascending thresholds, each paired with a
 * drawable id, and caches the last drawable so repeated calls within one band avoid reloading it.
 */
package uk.co.galdanor.alertme.ui.view;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import uk.co.galdanor.alertme.AlertMeApplication;

public class LevelDrawableFactory {

	private static final int DEFAULT_MAX_LEVEL = 10;
	private static final int DEFAULT_MAX_LEVEL_INCREASE = 10;
	private static final String DRAWABLE = "drawable";

	private int[] ids;
	private int[] maxs;
	private Resources resources;
	private int size = 0;
	private int level = -1;
	private Drawable currentLevelDrawable;

	public LevelDrawableFactory(Resources res, String prefix, int maxLevel) {
		this.resources = res;
		level = 0;
		ids = new int[maxLevel];
		maxs = new int[maxLevel];
		if (prefix != null)
			addLevels(prefix, maxLevel);
	}

	public LevelDrawableFactory(Resources res) {
		this(res, null, DEFAULT_MAX_LEVEL);
	}

	public void addLevels(String prefix, int maxLevel) {
		for (int i = 1; i <= maxLevel; i++) {
			// Names are the prefix plus a two-digit number, so prefix x_ with i = 3 looks up x_03
			// with threshold 3.
			int id = resources.getIdentifier(prefix + (i < 10 ? ("0" + i) : i), DRAWABLE, AlertMeApplication.PACKAGE);
			addLevel(id, i);
		}
	}

	public void addLevel(int drawableId, int maxLevel) {
		size++;
		if (size >= ids.length) {
			int[] idsOld = ids;
			ids = new int[ids.length + DEFAULT_MAX_LEVEL_INCREASE];
			System.arraycopy(idsOld, 0, ids, 0, idsOld.length);
			int[] maxsOld = maxs;
			maxs = new int[maxs.length + DEFAULT_MAX_LEVEL_INCREASE];
			System.arraycopy(maxsOld, 0, maxs, 0, maxsOld.length);
		}

		ids[size - 1] = drawableId;
		maxs[size - 1] = maxLevel;
	}

	public Drawable getDrawableForLevel(int level) {
		int index = -1;
		// Scanning down from the end keeps the lowest index whose threshold is at least level;
		// with thresholds 1 to 10, level 4 picks index 3. Callers must stay within the largest
		// threshold.
		for (int i = size - 1; i >= 0; i--)
			if (level <= maxs[i])
				index = i;
		if (index != this.level || currentLevelDrawable == null) {
			this.level = index;
			currentLevelDrawable = resources.getDrawable(ids[index]);
		}
		return currentLevelDrawable;
	}
}
