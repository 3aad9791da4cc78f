/*
 * Shows an About screen as a two-line list built from parallel title and subtitle arrays, with the
 * installed version name filled in at runtime. onCreate binds the list through convertToListItems
 * and a SimpleAdapter, then reacts to taps by list position: one row opens the website in a
 * viewer, one starts an email draft, and one asks to confirm a factory reset. The reset deletes
 * four stored context objects, calls AccountManager.destroyInstance and clears the default shared
 * preferences before showing a success dialog. The options menu only inflates its layout and hands
 * every selection to the superclass.
 */
package com.taltetia.taltetia919interface;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.taltetia.taltetia919interface.data.AccountManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AboutActivity extends AppCompatActivity {
    private static final String TAG = AboutActivity.class.getSimpleName();

    private static final String TITLE = "About";
    private static final String TITLE_BUILD_VERSION = "Build version";
    private static final String TITLE_TERMS_OF_SERVICE = "Terms of service";
    private static final String TITLE_WEBSITE = "Website";
    private static final String TITLE_EMAIL = "Email";
    private static final String TITLE_RESET = "Reset";

    /**
     * Row order of the list; the tap handler in onCreate matches rows by index, so inserting or
     * reordering entries here means changing its case numbers too.
     */
    private static final String[] ABOUT_TITLE = {
            TITLE_BUILD_VERSION,
            TITLE_TERMS_OF_SERVICE,
            TITLE_WEBSITE,
            TITLE_EMAIL,
            TITLE_RESET
    };

    private static final String SUBTITLE_WEBSITE = "http://www.vendor.example";
    private static final String SUBTITLE_EMAIL = "sales@vendor.example";
    private static final String SUBTITLE_BLANK = "";

    /**
     * Must keep the same length and order as ABOUT_TITLE because convertToListItems reads both
     * with one index; blank entries give rows with no second line.
     */
    private static final String[] ABOUT_SUBTITLE = {
            SUBTITLE_BLANK,
            SUBTITLE_BLANK,
            SUBTITLE_WEBSITE,
            SUBTITLE_EMAIL,
            SUBTITLE_BLANK
    };

    /**
     * Map keys shared by convertToListItems and the adapter's from-array; they bind each row map
     * to text1 and text2 of the platform two-line layout.
     */
    private static final String TEXT1 = "TEXT1";
    private static final String TEXT2 = "TEXT2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        ListView listViewAbout = (ListView) findViewById(R.id.listViewAbout);
        // Each map supplies TEXT1 for the upper line and, when present, TEXT2 for the lower one; a
        // missing key leaves that line empty.
        SimpleAdapter simpleAdapterBleDetails = new SimpleAdapter(
                this,
                convertToListItems(),
                android.R.layout.simple_list_item_2,
                new String[]{TEXT1, TEXT2},
                new int[] {android.R.id.text1, android.R.id.text2}
        );
        listViewAbout.setAdapter(simpleAdapterBleDetails);
        listViewAbout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are indexes into ABOUT_TITLE: 2 is the website row, 3 the email row, 4
                // reset; taps on rows 0 and 1 reach the default branch and do nothing.
                switch(position) {
                    case(2) : { // TITLE_WEBSITE
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(SUBTITLE_WEBSITE));
                        // resolveActivity returns null when no installed app can handle the
                        // intent, and starting it anyway would throw ActivityNotFoundException, so
                        // the tap is then ignored.
                        if (intent.resolveActivity(getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    } break;

                    case(3) : { // TITLE_EMAIL
                        // SENDTO with a bare mailto: URI limits the choice to email apps, while
                        // the recipient and subject travel as extras.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                        emailIntent.setData(Uri.parse("mailto:"));
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUBTITLE_EMAIL});
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Vendor Sales Inquiry");
                        if (emailIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(emailIntent);
                        }
                    } break;

                    case(4) : { // TITLE_RESET
                        new AlertDialog.Builder(AboutActivity.this)
                                .setTitle(getString(R.string.factory_reset_title))
                                .setMessage(getString(R.string.factory_reset_message))
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Remove all private data.
                                        Utilities.deleteObject(AboutActivity.this, "datapackets.context");
                                        Utilities.deleteObject(AboutActivity.this, "ble.context");
                                        Utilities.deleteObject(AboutActivity.this, "hht.context");
                                        Utilities.deleteObject(AboutActivity.this, "account.context");
                                        // Runs after the stored files are removed; the next line
                                        // then clears preferences, including the cloud URL,
                                        // account name and number that AccountFragment saves.
                                        AccountManager.destroyInstance();
                                        // commit writes synchronously, so the preferences are
                                        // already empty when the success dialog appears.
                                        PreferenceManager.getDefaultSharedPreferences(AboutActivity.this).edit().clear().commit();

                                        // Shown only after every reset step has returned; its OK
                                        // button just dismisses it.
                                        new AlertDialog.Builder(AboutActivity.this)
                                                .setTitle(getString(R.string.factory_reset_success_title))
                                                .setMessage(getString(R.string.factory_reset_success_message))
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // noop
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .show();
                                    }})
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    // Declining closes the dialog and leaves all stored data in
                                    // place.
                                    public void onClick(DialogInterface dialog, int which) {
                                        // noop
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } break;

                    default : {
                        // noop
                    } break;
                }
            }
        });

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(TITLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_about, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Every item id reaches the default branch, so each selection is left to the superclass.
        switch(id) {
            default : {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * Builds one unmodifiable map per ABOUT_TITLE entry in array order and wraps the list as
     * unmodifiable, since the adapter only reads it. Entry 0 becomes TEXT1 "Build version" with
     * TEXT2 the installed version name, entry 1 carries only TEXT1, and entry 2 also carries the
     * website subtitle.
     */
    private List<Map<String, String>> convertToListItems() {
        List<Map<String, String>> data = new ArrayList<Map<String, String>>(ABOUT_TITLE.length);

        String buildVersion;
        try {
            // Flags of 0 request only the basic package info, which is enough for versionName.
            buildVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Falls back to an empty string so the build row still appears, with a blank second
            // line.
            buildVersion = "";
        }

        for (int index = 0; index < ABOUT_TITLE.length; index++) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(TEXT1, ABOUT_TITLE[index]);
            // Matched by title text rather than index, so this row gets the runtime version
            // wherever it sits in ABOUT_TITLE.
            if (ABOUT_TITLE[index].equals(TITLE_BUILD_VERSION)) { // Subtitle is the installed version name
                map.put(TEXT2, buildVersion);
            }
            else if (!ABOUT_SUBTITLE[index].equals("")) {
                map.put(TEXT2, ABOUT_SUBTITLE[index]);
            }

            data.add(Collections.unmodifiableMap(map));
        }

        return Collections.unmodifiableList(data);
    }
}
