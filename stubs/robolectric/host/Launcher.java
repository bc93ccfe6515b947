// Stand-in for the Android launcher and its user, with Robolectric as the Android host: it grants the
// normal permissions as an install does, starts MainActivity from the launcher, answers the
// permission request as a user who allows, and prints the app's log and the dialog the app shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.mivedor.beam.MainActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(permission.INTERNET, permission.ACCESS_NETWORK_STATE, permission.BLUETOOTH,
                permission.MODIFY_AUDIO_SETTINGS, permission.VIBRATE, "com.google.android.c2dm.permission.RECEIVE",
                "com.mivedor.beam.permission.C2D_MESSAGE");

        System.out.println("launcher: starting " + app.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null)
        {
            System.out.println("launcher: the app asks for " + Arrays.toString(request.requestedPermissions) + "; the user allows");
            shadowOf(app).grantPermissions(request.requestedPermissions);
            final int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            // Android delivers this result itself; here it is called directly.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }

        // The native setup runs off the UI thread: give it a moment.
        for (int i = 0; i < 50; i++)
        {
            ShadowLooper.idleMainLooper();
            SystemClock.sleep(10);
        }

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
        {
            System.out.println("launcher: the app shows a dialog");
            System.out.println("  title:   " + shadowOf(dialog).getTitle());
            System.out.println("  message: " + shadowOf(dialog).getMessage());
            System.out.println("  button:  " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        }
    }
}
