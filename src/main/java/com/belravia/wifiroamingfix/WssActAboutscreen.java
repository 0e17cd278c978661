/*
 * Shows the about text: a greeting, the app's version name, the about body, a clickable home link
 * parsed from HTML and a closing text. The STRING_WIFIINFO extra, or the saved state after
 * recreation, seeds the middle text, which the version line replaces whenever the package lookup
 * succeeds.
 */
package com.belravia.wifiroamingfix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

public class WssActAboutscreen extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FLog.i();
        setContentView(R.layout.activity_aboutscreen);

        CharSequence vTextChars = "none";
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                vTextChars = "none";
            } else {
                vTextChars= extras.getString("STRING_WIFIINFO");
            }
        } else {
            vTextChars= (String) savedInstanceState.getSerializable("STRING_WIFIINFO");
        }

        // If looking up this app's own package fails, the stack trace is printed and the earlier
        // text stays.
        try {
            String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            vTextChars = TextUtils.concat("\n\nVersion = ", versionName, "\n\n");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

            TextView textView = (TextView)findViewById(R.id.aboutscreen);
            // LinkMovementMethod makes the link from Html.fromHtml respond to taps.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            vTextChars = TextUtils.concat(this.getText(R.string.about_hello), vTextChars, this.getText(R.string.about_text),
                    "\n\n", Html.fromHtml(String.format(this.getString(R.string.web_link_home))),
                    "\n\n", this.getText(R.string.about_text2));

            textView.setText(vTextChars);
    }
}
