// Stand-in for the native program (libbeam), which is not rebuilt: Robolectric runs this in place of
// the native method of SmsHelper. It keeps the SMS status received for each reference.
package libbeam;

import com.mivedor.util.SmsHelper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(SmsHelper.class)
public class ShadowSmsHelper
{
    public static final Map<Long, Integer> results = new HashMap<Long, Integer>();

    @Implementation
    public static synchronized int smsresult(long ref, int status)
    {
        System.out.println("native: SMS result, ref " + ref + ": " + status);
        results.put(ref, status);
        return 0;
    }

    public static synchronized void reset()
    {
        results.clear();
    }
}
