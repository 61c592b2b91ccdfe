/*
 * Deprecated AppCompatActivity base whose onCreate only calls the superclass and adds no
 * behaviour.
 */
package org.zaldeno.ebookpal.activity;

import android.os.Bundle;

@Deprecated
public abstract class BaseActivity extends androidx.appcompat.app.AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	
}
