// Stand-in for the native program (libbeam), which is not rebuilt: Robolectric runs this in place of
// the native methods of BaconInfo. It keeps the native property table with its monitors: a changed
// value of a monitored key goes back to BaconInfo.propertyChanged, as the native side sends it.
package libbeam;

import com.mivedor.util.BaconInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BaconInfo.class)
public class ShadowBaconInfo
{
    public static final Map<String, String> properties = new HashMap<String, String>();
    public static final Set<String> monitors = new HashSet<String>();

    @Implementation
    public static synchronized int setBaconPropertyValue(String property, String value)
    {
        System.out.println("native: " + property + " = " + value);
        if (!value.equals(properties.put(property, value)) && monitors.contains(property))
            BaconInfo.getInstance().propertyChanged(property, value);
        return 0;
    }

    @Implementation
    public static synchronized void addBaconPropertyMonitor(String property)
    {
        System.out.println("native: monitoring " + property);
        monitors.add(property);
    }

    public static synchronized void reset()
    {
        properties.clear();
        monitors.clear();
    }
}
