/*
 * Lets the user pick a Bluetooth smart-card terminal and hands its name back to the calling
 * activity. onCreate builds the list and starts a scan. Each terminal the scan manager reports is
 * added once, keyed by name, to a static map and to the on-screen list. A delayed handler task
 * ends the scan after SCAN_PERIOD and re-enables the rescan button. Tapping an entry stops the
 * scan and finishes with RESULT_OK and the name under DEVICE_NAME. Because the map is static,
 * getTerminalByName can resolve that name after this screen is gone, until the next scan clears
 * it.
 */
package aldarex.com.enabizeimza.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import aldarex.com.enabizeimza.R;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class DeviceSelectorActivity extends AppCompatActivity {

    private static final String LOG_TAG = "IcisleriEimza - DS";
    private static BluetoothTerminalManager mManager;
    private static BluetoothAdapter mBluetoothAdapter;
    private static TerminalFactory mFactory;
    /**
     * Static so entries outlive the activity and the returned name can later be turned back into
     * its CardTerminal; emptied at the start of every scan.
     */
    private static final Map<String, CardTerminal>  bleDevicesMap  = new HashMap<>();
    /**
     * Backs the adapter in row order, so a clicked position indexes straight into it.
     */
    private final List<String> bleDeviceNames = new ArrayList<>();
    private ArrayAdapter<String> veriAdaptoru;

    /**
     * Set only once a scan has really started, so onDestroy's null check tells whether a scan and
     * its pending stop exist.
     */
    private Handler mHandler;
    // Stops scanning after SCAN_PERIOD milliseconds
    private static final long SCAN_PERIOD = 10000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "Opening view Device Selector Activity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_selector);
        // Must run first: scanBLEDevices clears the list and notifies veriAdaptoru, which only
        // exists after this call.
        configureWidgest();
        scanBLEDevices();
    }

    @Override
    protected void onDestroy() {
        // A scan still running when the screen goes away ends with it, and its pending stop is
        // dropped so that it cannot stop a scan of a newer screen.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mManager.stopScan();
        }
        super.onDestroy();
    }

    private void configureWidgest() {
        // Configure List View
        final ListView view = (ListView) findViewById(R.id.tblDevices);

        veriAdaptoru = new ArrayAdapter<>(DeviceSelectorActivity.this, android.R.layout.simple_list_item_1,
                android.R.id.text1, bleDeviceNames);
        view.setAdapter(veriAdaptoru);

        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Stop BLE device scan once a device is selected
                mManager.stopScan();
                // The same list backs the adapter, so the position gives exactly the tapped row's
                // name.
                String deviceName = bleDeviceNames.get(position);
                Log.i(LOG_TAG,  "Selected device " + deviceName);
                Intent intent = new Intent();
                // The caller reads the chosen terminal's name from this extra and can look it up
                // with getTerminalByName.
                intent.putExtra("DEVICE_NAME",  deviceName);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // Configure scan button
        final Button btnScan = (Button) findViewById(R.id.btnScan);
        // Stays disabled until the first scan's delayed stop enables it, so the button cannot
        // start overlapping scans.
        btnScan.setEnabled(false);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnScan.setEnabled(false);
                scanBLEDevices();
            }
        });

        // Configure text view
        final TextView tb = (TextView)findViewById(R.id.txtDeviceScannerInfo);
        tb.setText("Aşağıda kullanabileceğiniz cihazlar listelenmektedir.");
    }

    /**
     * Returns null for a name absent from the latest scan, for example after a rescan has cleared
     * the map.
     */
    public static CardTerminal getTerminalByName(String name) {
        if(bleDevicesMap.containsKey(name)) {
            return bleDevicesMap.get(name);
        } else {
            return null;
        }
    }

    private void scanBLEDevices() {
        Log.i(LOG_TAG, "Starting scanning BLE devices");
        // Clear BLE device map and names
        bleDevicesMap.clear();
        bleDeviceNames.clear();
        veriAdaptoru.notifyDataSetChanged();

        final ProgressBar pbScanning = ((ProgressBar)findViewById(R.id.pbScanning));
        pbScanning.setVisibility(View.VISIBLE);

        final Button btnScan = ((Button)findViewById(R.id.btnScan));
        // Disabled again for direct calls such as the one from onCreate; only the delayed stop
        // below re-enables it.
        btnScan.setEnabled(false);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mManager = BluetoothSmartCard.getInstance(this).getManager();
        if (mManager == null) {

            // Checks if manager is null => BLE not supported
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mFactory = BluetoothSmartCard.getInstance(this).getFactory();
        if (mFactory == null) {
            // Checks if factory is null => BLE not supported
            Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mHandler = new Handler();

        mManager.startScan(BluetoothTerminalManager.TERMINAL_TYPE_ACR3901U_S1,
                new BluetoothTerminalManager.TerminalScanCallback() {
                    @Override
                    public void onScan(final CardTerminal terminal) {
                        // Moves to the UI thread so that the list, the map and the adapter are
                        // only changed there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String name = terminal.getName();
                                // A name already present is skipped, so the first terminal
                                // reported under a name stays mapped and appears once in the list.
                                if(!bleDevicesMap.containsKey(name)) {
                                    Log.i(LOG_TAG, "Adding terminal " + terminal.getName());
                                    bleDevicesMap.put(name, terminal);
                                    bleDeviceNames.add(name);
                                    veriAdaptoru.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                });

        // Runs 10000 ms after the scan starts; it stops the scan, hides the progress bar and
        // allows a rescan.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG,"Stopped scanning BLE devices");
                mManager.stopScan();
                pbScanning.setVisibility(View.INVISIBLE);
                btnScan.setEnabled(true);
            }
        }, SCAN_PERIOD);
    }
}
