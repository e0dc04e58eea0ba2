// Stand-in: the system's TabHost behaviour for the device stand-in (see README).
package host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host stand-in: TabHost as Android runs it, tabs and their content in the layout, in place of
 * Robolectric's shadows that only record them (robolectric.properties names both).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    /**
     * With no methods here, TabSpec runs its real Android code.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
