package com.galsaren.vpn;

import androidx.appcompat.app.AppCompatActivity;

/**
 * OUTLINE: picks the apps that the VPN filters.
 */
public class AppListActivity extends AppCompatActivity {
}
