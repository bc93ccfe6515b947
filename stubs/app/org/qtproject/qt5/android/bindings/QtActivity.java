// Stand-in for Qt's Android runtime (not served): the real QtActivity loads the Qt libraries and
// shows the native program's window. Here it is a plain Activity, so MainActivity runs as written.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
