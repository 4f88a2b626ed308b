/*
 * Shows the communication error layout and nothing else; the screen keeps no state or logic of its
 * own.
 */
package aldarex.com.enabizeimza.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import aldarex.com.enabizeimza.R;

public class CommunicationError extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.communication_error);
    }
}
