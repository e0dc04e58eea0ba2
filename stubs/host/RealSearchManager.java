// Stand-in: the system's search service for the device stand-in (see README).
package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: the system's search service reads an activity's searchable meta-data, where
 * Robolectric's shadow has none (robolectric.properties names it).
 */
@Implements(SearchManager.class)
public class RealSearchManager {
    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName component) throws PackageManager.NameNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // An unknown component throws NameNotFoundException here, where Android's SearchManager
        // returns null.
        return SearchableInfo.getActivityMetaData(app, app.getPackageManager().getActivityInfo(component, PackageManager.GET_META_DATA), 0);
    }
}
