/*
 * Shows an info screen with the app name and the installed version name read from the package
 * manager.
 */
package fenteza.transport.app.ui.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import ioannina.mobile.transport.R;

import fenteza.transport.app.ui.activity.base.BaseActivity;

public class GeneralActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        ((TextView) findViewById(R.id.general_app_name)).setText(R.string.app_name);
        String version = "";
        // Looks up this app's own package; if that fails, the trace is printed, the version stays
        // empty and the screen still shows with an empty version in the formatted text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) findViewById(R.id.general_version)).setText(getString(R.string.general_version, version));
    }
}
