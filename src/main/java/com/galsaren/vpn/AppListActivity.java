/*
 * Shows the installed apps as a multiple-choice list and ticks those in the saved VPN app set. On
 * every tap, it updates the set from the tapped row's checked state.
 */
package com.galsaren.vpn;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import prefs.VpnPrefs;
import com.galsaren.R;

/**
 * Lists the installed apps; the ticked ones make up the VPN's app set, saved as the ticks change.
 */
public class AppListActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_list);

        final VpnPrefs prefs = new VpnPrefs(this);
        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(0);
        // Sorting before filling packages and labels keeps both lists in the same order, so one
        // list position indexes either.
        apps.sort(new ApplicationInfo.DisplayNameComparator(pm));
        final List<String> packages = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        for (ApplicationInfo info : apps) {
            packages.add(info.packageName);
            labels.add(info.loadLabel(pm) + "\n" + info.packageName);
        }

        final ListView listView = findViewById(R.id.app_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, labels));
        Set<String> selected = prefs.getApps();
        // Rows and packages share positions, so the saved set decides each row's initial tick.
        for (int i = 0; i < packages.size(); i++) {
            listView.setItemChecked(i, selected.contains(packages.get(i)));
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // The set is read again on each tap; only the tapped package is added or removed
            // before it is saved.
            Set<String> set = prefs.getApps();
            if (listView.isItemChecked(position)) {
                set.add(packages.get(position));
            } else {
                set.remove(packages.get(position));
            }
            prefs.setApps(set);
        });
    }
}
