/*
 * Activity that shows the successfully_signed layout, with no state or behavior beyond what
 * AppCompatActivity provides.
 */
package aldarex.com.enabizeimza.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import aldarex.com.enabizeimza.R;

public class SuccessfullySignedDocument extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.successfully_signed);
	}
}
