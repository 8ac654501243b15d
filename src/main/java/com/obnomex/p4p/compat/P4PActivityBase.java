package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Compatibility base of P4PActivity. P4PActivity keeps its own storage watcher, so this adds
 * nothing to AppCompatActivity.
 */
public class P4PActivityBase extends AppCompatActivity {
}
