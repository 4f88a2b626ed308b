/*
 * Runs one signing transaction that is started by a link. The link carries a transaction id and
 * Base64-encoded initialize, finalize and callback addresses, and the user picks a Bluetooth card
 * reader through DeviceSelectorActivity. After that the steps run in a fixed order: read the
 * card's certificates, send the first certificate to the initialize address to get the document
 * list, ask for the PIN, sign each document, post each signature to the finalize address, then
 * open the callback address. Each step is an asynchronous task whose result callback starts the
 * next step. The reader, certificate, transaction and document fields are filled by earlier steps
 * and read by later ones.
 */
package aldarex.com.enabizeimza.activities;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import aldarex.com.enabizeimza.R;
import aldarex.com.enabizeimza.struc.DocumentToBeSigned;
import aldarex.com.enabizeimza.tasks.FinalizeUrlTask;
import aldarex.com.enabizeimza.tasks.FinalizeUrlTaskResponse;
import aldarex.com.enabizeimza.tasks.InitializeUrlTask;
import aldarex.com.enabizeimza.tasks.InitializeUrlTaskResponse;
import aldarex.com.enabizeimza.tasks.RetrieveCertificatesTask;
import aldarex.com.enabizeimza.tasks.RetrieveCertificatesTaskResponse;
import aldarex.com.enabizeimza.tasks.SignPkcs1Task;
import aldarex.com.enabizeimza.tasks.SignPkcs1TaskResponse;

import com.obvario.smartcardio.BluetoothSmartCard;
import com.obvario.smartcardio.BluetoothTerminalManager;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.context.AndroidSigningContext;
import com.quarivik.aldarex.android.devices.AndroidSigningDevice;
import com.quarivik.aldarex.certs.ArkX509Certificate;
import com.quarivik.aldarex.utils.OctetString;
import com.aldarex.ext.devices.ACS_BLE_CardReader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class MainActivity extends AppCompatActivity {
	private static final String LOG_TAG = "ENabiziEimza - MA";
	// handler
	private Handler mHandler;
	private static final long SCAN_PERIOD = 5000;
	/**
	 * Request codes let onActivityResult and onRequestPermissionsResult tell replies apart: 0
	 * marks the device picker and 2 the location permission request.
	 */
	private static final int REQUEST_CODE_SELECT_DEVICE = 0;
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_ACCESS_COARSE_LOCATION = 2;

	// reader factory
	private TerminalFactory mFactory;
	// bluetooth ACS API
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Handed to every ACS_BLE_CardReader built in checkIfDeviceIsRegistered; set only when
	 * initializeBLE gets past its support checks.
	 */
	private BluetoothTerminalManager mManager;
	private final List<CardTerminal> listOfBLEDevices = new ArrayList<CardTerminal>();

	/**
	 * Set when a device is picked; it is used both to read certificates and to build the signing
	 * device from the PIN.
	 */
	private SmartCardReader signingCardReader;
	/**
	 * Reset to null before each certificate read and then set to the card's first certificate.
	 * While it is null, no documents are fetched.
	 */
	private ArkX509Certificate signingCertificate;

	// Transaction related parameters
	private String initializeUrl;
	/**
	 * Remains null when the intent is not a VIEW link. Later steps treat null and "" alike as "no
	 * transaction".
	 */
	private String transactionUUID;
	private String finalizeUrl;
	/**
	 * Filled from the initialize reply. Each element receives its signature in place, and the
	 * uploads later walk the list in the same order.
	 */
	private List<DocumentToBeSigned> documentsList;
	private String callbackUrl;

	/**
	 * The order matters: showSigningInfo reads transactionUUID, which parseIntentParameters sets.
	 * finish() inside initializeBLE only schedules closing, so the later calls still run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(LOG_TAG, "Opening view Main Activity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		configureVisuals();
		initializeBLE();
		parseIntentParameters();
		showSigningInfo();
	}

	private void configureVisuals() {
		final Button btnSign = (Button) findViewById(R.id.btnSign);
		final Button btnCancel = (Button) findViewById(R.id.btnCancel);

		btnSign.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPinpadDialog();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	private void setCustomToolbar() {
		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
	}

	/**
	 * Only ACTION_VIEW intents are parsed; any other launch leaves every transaction field null.
	 */
	private void parseIntentParameters() {
		Intent intent = this.getIntent();
		if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri data = intent.getData();
			String queryString = data.toString();
			String requestPrefix = "enabizeimza://";

			// Normalize requests that come without the "sign?" part so query parameters can be read
			if (queryString.startsWith(requestPrefix) && !queryString.startsWith(requestPrefix + "sign?")) {
				queryString = queryString.replaceFirst(requestPrefix + "\\??", requestPrefix + "sign?");
				data = Uri.parse(queryString);
			}

			Log.i(LOG_TAG, "Incoming request: " + data.toString());

			transactionUUID = data.getQueryParameter("transactionUUID");
			// A missing id is only logged here; showSigningInfo and retrieveCertificatesAndShow
			// react to it later.
			if (transactionUUID == null || transactionUUID.isEmpty()) {
				Log.e(LOG_TAG, "The transactionUUID parameter is not provided");
			}

			String initializeUrlBase64 = data.getQueryParameter("initializeUrl");
			String finalizeUrlBase64 = data.getQueryParameter("finalizeUrl");
			String callbackUrlBase64 = data.getQueryParameter("callbackUrl");

			initializeUrl = "";
			// A missing parameter is null, so getBytes throws NullPointerException; malformed
			// Base64 throws from decode. Both are caught, leaving the address as "".
			try {
				byte[] initializeUrlBytes = initializeUrlBase64.getBytes("utf-8");
				initializeUrl = new String(Base64.decode(initializeUrlBytes, Base64.DEFAULT));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Cannot parse initialize URL from query " + queryString, e);
			}
			// An address whose host is not listed is cleared to "", the same value a missing or
			// undecodable address ends with.
			if (initializeUrl.isEmpty()) {
				Log.e(LOG_TAG, "The initialize Url parameter is not provided");
			} else if (!isTrustedServiceUrl(initializeUrl)) {
				Log.e(LOG_TAG, "The initialize Url is not on a trusted host: " + initializeUrl);
				initializeUrl = "";
			}

			finalizeUrl = "";
			// The same decode and host check as for the initialize address.
			try {
				byte[] finalizeUrlBytes = finalizeUrlBase64.getBytes("utf-8");
				finalizeUrl = new String(Base64.decode(finalizeUrlBytes, Base64.DEFAULT));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Cannot parse finalizeUrl from query " + queryString, e);
			}
			if (finalizeUrl.isEmpty()) {
				Log.e(LOG_TAG, "The finalizeUrl parameter is not provided");
			} else if (!isTrustedServiceUrl(finalizeUrl)) {
				Log.e(LOG_TAG, "The finalizeUrl is not on a trusted host: " + finalizeUrl);
				finalizeUrl = "";
			}

			callbackUrl = "";
			// Decoded the same way. An empty result makes callCallbackUrl return without opening
			// anything.
			try {
				byte[] callbackUrlBytes = callbackUrlBase64.getBytes("utf-8");
				callbackUrl = new String(Base64.decode(callbackUrlBytes, Base64.DEFAULT));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Cannot parse callbackUrl from query " + queryString, e);
			}
			if (callbackUrl.isEmpty()) {
				Log.e(LOG_TAG, "The callbackUrl parameter is not provided");
			}
		}
	}

	/**
	 * The certificate and the signatures go only to the signing service's own hosts, listed
	 * (comma-separated) in the enabizeimza.trustedHosts setting, not to any host a link names.
	 */
	private static boolean isTrustedServiceUrl(String url) {
		// Example: with the setting "hostA,hostB", an address on hostB passes and one on sub.hostB
		// fails, because contains compares whole strings. Spaces after commas are not trimmed, so
		// "hostA, hostB" never matches hostB. An address with no host yields null and is rejected.
		String host = Uri.parse(url).getHost();
		return host != null && Arrays.asList(System.getProperty("enabizeimza.trustedHosts", "").split(",")).contains(host);
	}

	/**
	 * The permission request is asynchronous, so the checks below run without waiting for the
	 * user's answer.
	 */
	public void initializeBLE() {
		// Request coarse location permission if it is not granted yet.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
					REQUEST_ACCESS_COARSE_LOCATION);
		}

		// Use this check to determine whether BLE is supported on the device.  Then you can
		// selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Each failed check shows a toast, closes the activity and returns early, so the
			// connect button never gets its listener.
			Toast.makeText(this, "Uygulamanızda BLE desteklenmemektedir",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}


		// Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager =
				(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (bluetoothManager != null) {
			mBluetoothAdapter = bluetoothManager.getAdapter();
		}

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// The manager and the factory both come from the BluetoothSmartCard singleton for this
		// context; either one being null counts as no Bluetooth support.
		mManager = BluetoothSmartCard.getInstance(this).getManager();
		if (mManager == null) {
			Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mFactory = BluetoothSmartCard.getInstance(this).getFactory();
		if (mFactory == null) {
			Toast.makeText(this, "Cihazınızda Bluetooth desteklenmemektedir.",
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mHandler = new Handler();

		// Add event handlers to buttons
		final MainActivity activity = this;
		Button btnDiscoverBLEDevices = (Button) findViewById(R.id.btnConnect);
		btnDiscoverBLEDevices.setOnClickListener(new View.OnClickListener() {
											 @Override
											 public void onClick(View v) {
												 activity.onBtnDiscoverBLEDevicesClicked(v);
											 }
										 }
		);
	}

	/**
	 * The location reply is consumed here and not passed to super. Its outcome does not change any
	 * state in this class.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
										   final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_ACCESS_COARSE_LOCATION:
				if (grantResults.length > 0) {
					//noinspection StatementWithEmptyBody
					final int grantResult = grantResults[0];
				}
				return;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	private void onBtnDiscoverBLEDevicesClicked(View view) {
		Intent intent = new Intent(this, DeviceSelectorActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SELECT_DEVICE);
	}

	/**
	 * Only a RESULT_OK reply from the device picker moves the flow forward; a cancelled pick just
	 * logs, and the user can press connect again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {

			case REQUEST_CODE_SELECT_DEVICE:
				if (resultCode == Activity.RESULT_OK) {
					// DeviceSelectorActivity returns the chosen terminal's name under
					// "DEVICE_NAME"; the name is the only value passed back.
					String deviceName = intent.getStringExtra("DEVICE_NAME");
					Log.i(LOG_TAG, "Selected Device " + deviceName);

					checkIfDeviceIsRegistered(deviceName);

				} else {
					Log.i(LOG_TAG, "Received unknown result code " + resultCode);
				}
				break;

			default:
				Log.i(LOG_TAG, "Received unknown request code " + requestCode);
				break;
		}
	}

	/**
	 * Looks up the terminal by that name in DeviceSelectorActivity's static lookup and wraps it
	 * with mManager. It then keeps the wrapper as the signing reader, registers it with the shared
	 * AndroidSigningContext and starts the certificate read.
	 */
	private void checkIfDeviceIsRegistered(String deviceName) {
		final TextView txtStatus = findViewById(R.id.txtStatus);
		final ProgressBar pbLoader = findViewById(R.id.progressBar1);
		pbLoader.setVisibility(View.VISIBLE);
		txtStatus.setText("Cihaz bilgileri doğrulanıyor");

		CardTerminal terminal = DeviceSelectorActivity.getTerminalByName(deviceName);
		ACS_BLE_CardReader cardReader = new ACS_BLE_CardReader();
		cardReader.setBluetoothTerminalManager(mManager);
		cardReader.setCardTerminal(terminal);
		signingCardReader = cardReader;

		AndroidSigningContext.getInstance().addBLESmartCardReader(signingCardReader);

		retrieveCertificatesAndShow(signingCardReader);
	}

	/**
	 * The task reads the certificates off the card in the background. processFinish then updates
	 * the screen with the owner's common name or the task's error text.
	 */
	private void retrieveCertificatesAndShow(final SmartCardReader cardReader) {
		final TextView txtCardReaderOwner = findViewById(R.id.txtCardReaderOwner);
		final TextView txtStatus = findViewById(R.id.txtStatus);
		final ProgressBar pbLoader = findViewById(R.id.progressBar1);

		pbLoader.setVisibility(View.VISIBLE);
		txtStatus.setText("Sertifika Bilgileri Okunuyor");
		signingCertificate = null;

		new RetrieveCertificatesTask(new RetrieveCertificatesTaskResponse() {

			@Override
			public void processFinish(boolean success, String errorMessage, List<ArkX509Certificate> certificateList) {
				pbLoader.setVisibility(View.INVISIBLE);
				if (success) {
					Log.i(LOG_TAG, "Number of certificates: " + (certificateList == null || certificateList.isEmpty() ? "None" : certificateList.size()));

					if (certificateList != null && !certificateList.isEmpty()) {
						// Only the first certificate is used, for both the owner label and the
						// signing.
						signingCertificate = certificateList.get(0);
						txtCardReaderOwner.setText(signingCertificate.getSubjectDN().getCommonName());
						txtStatus.setText("");

						Log.i(LOG_TAG, "Certificate Subject TCKN: " + signingCertificate.getSubjectDN().getSerialNumber());
						Log.i(LOG_TAG, "Veren makam: " + signingCertificate.getIssuerDN().getCommonName());
						Log.i(LOG_TAG, "Sertifika nitelikli: " + signingCertificate.isQualified());
					} else {
						txtCardReaderOwner.setText("");
					}

					// Documents are fetched only when a certificate was read and the link carried
					// a transaction id. Otherwise the user sees just the owner name.
					if (signingCertificate != null && transactionUUID != null && !transactionUUID.equals("")) {
						retrieveDocumentsToBeSigned();
					}
				} else {
					Log.e(LOG_TAG, "Cannot retrieve the list of certificates for the reader " + cardReader.getDeviceName());
					txtStatus.setText(errorMessage);
					txtCardReaderOwner.setText("");
				}
			}
		}).execute(cardReader);
	}

	private void retrieveDocumentsToBeSigned() {
		final TextView txtStatus = findViewById(R.id.txtStatus);
		final ProgressBar pbLoader = findViewById(R.id.progressBar1);
		final Button btnSign = findViewById(R.id.btnSign);
		final Button btnCancel = findViewById(R.id.btnCancel);

		// Both buttons stay hidden while the server request runs.
		btnSign.setVisibility(View.INVISIBLE);
		btnCancel.setVisibility(View.INVISIBLE);
		pbLoader.setVisibility(View.VISIBLE);
		txtStatus.setText("İmzalanacak belgeler sunucudan okunuyor");

		InitializeUrlTaskResponse res = new InitializeUrlTaskResponse() {
			@Override
			public void processFinish(boolean success, String errorMessage, final List<DocumentToBeSigned> tbsDocumentList) {
				pbLoader.setVisibility(View.INVISIBLE);
				if (success) {
					documentsList = tbsDocumentList;

					Log.i(LOG_TAG, "The data is received from server successfully. Enabling signing of the document");
					txtStatus.setText(tbsDocumentList.size() + " adet belge imzalanacak");
					// The sign button returns only for a non-empty list. This is the only way
					// performSigningOfTheDocuments can start, so it never indexes an empty list.
					btnSign.setVisibility(tbsDocumentList.isEmpty() ? View.INVISIBLE : View.VISIBLE);
					btnCancel.setVisibility(View.VISIBLE);
				} else {
					Log.e(LOG_TAG, "The data cannot be received from server");
					txtStatus.setText("Sunucu ile iletişimde sorun yaşandı.\n" + errorMessage);
				}
			}
		};
		String encodedCertificateHex = null;
		try {
			byte[] certificateBytes = signingCertificate.getEncoded();
			// The certificate bytes are sent as hex text with every space removed, forming one
			// continuous string.
			encodedCertificateHex = OctetString.getHexString(certificateBytes, "utf-8").replaceAll(" ", "");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot process certificate data", e);
			Toast.makeText(this, "Sertifika okuma hatası", Toast.LENGTH_LONG).show();
		}
		new InitializeUrlTask(res, initializeUrl, transactionUUID, encodedCertificateHex).execute();
	}

	/**
	 * Both buttons are disabled so a second tap cannot start a parallel run on the same card.
	 * allowSigningAgain re-enables them if any step fails.
	 */
	private void performSigningOfTheDocuments(String userPin) {
		Log.i(LOG_TAG, "Performing signing of the document");
		final TextView txtStatus = findViewById(R.id.txtStatus);
		final Button btnSign = findViewById(R.id.btnSign);
		final Button btnCancel = findViewById(R.id.btnCancel);
		txtStatus.setText("Belge imzalanıyor");
		btnSign.setEnabled(false);
		btnCancel.setEnabled(false);

		AndroidSigningDevice signingDevice = null;
		try {
			signingDevice = new AndroidSigningDevice(signingCardReader);
			signingDevice.setUserPIN(userPin);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Cannot configure the signing device", e);
			Toast.makeText(MainActivity.this, "Kart okuyucu desteklenmemektedir", Toast.LENGTH_SHORT).show();
			allowSigningAgain();
			return;
		}

		// Signing always restarts at index 0, so a retry after a failure re-signs the whole list.
		signDocumentRecursiveFunction(signingDevice, 0, this.documentsList.size());
	}

	/**
	 * Signs one document per task and starts the next from the callback, so only one task uses the
	 * card at a time. Example with size 3: indexes 0, 1 and 2 are signed in turn, then the uploads
	 * begin. A failure at index 1 keeps index 0's signature on its document, but the next attempt
	 * overwrites it.
	 */
	private void signDocumentRecursiveFunction(final AndroidSigningDevice signingDevice, final int index, final int size) {
		final MainActivity activity = this;
		final TextView txtStatus = findViewById(R.id.txtStatus);
		final DocumentToBeSigned doc = this.documentsList.get(index);
		final ProgressBar pbLoader = findViewById(R.id.progressBar1);
		pbLoader.setVisibility(View.VISIBLE);

		Log.i(LOG_TAG, "--> Signing document at index " + index);
		txtStatus.setText(doc.getDocumentSubject() + " imzalanıyor");
		new SignPkcs1Task(new SignPkcs1TaskResponse() {
			@Override
			public void processFinish(boolean success, String errorMessage, final byte[] signature) {
				if (success) {
					// The signature is stored on the document itself;
					// sendSignaturesRecursiveFunction reads it back from there.
					doc.setSignature(signature);

					if (index + 1 < size) {
						signDocumentRecursiveFunction(signingDevice, index + 1, size);
					} else {
						txtStatus.setText("Bütün belgeler başarı ile imzalanmıştır.");
						pbLoader.setVisibility(View.INVISIBLE);
						sendSignaturesToServer();
					}
				} else {
					allowSigningAgain();
					Toast.makeText(activity, "İmza sırasında bir sorun ile karşılaşılmıştır\n" + errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}, signingDevice, signingCertificate, doc).execute();
	}

	/**
	 * After a failed step the progress bar stops and the sign and cancel buttons work again.
	 */
	private void allowSigningAgain() {
		findViewById(R.id.progressBar1).setVisibility(View.INVISIBLE);
		findViewById(R.id.btnSign).setEnabled(true);
		findViewById(R.id.btnCancel).setEnabled(true);
	}

	private void sendSignaturesToServer() {
		sendSignaturesRecursiveFunction(0, this.documentsList.size());
	}

	/**
	 * Mirrors the signing chain. The call at index i posts document i's id and hex signature to
	 * finalizeUrl, and the next call starts only after the previous post succeeds. After the last
	 * one the callback address is opened.
	 */
	private void sendSignaturesRecursiveFunction(final int index, final int size) {
		final MainActivity activity = this;
		final TextView txtStatus = findViewById(R.id.txtStatus);
		final ProgressBar pbLoader = findViewById(R.id.progressBar1);
		pbLoader.setVisibility(View.VISIBLE);

		FinalizeUrlTaskResponse response = new FinalizeUrlTaskResponse() {
			@Override
			public void processFinish(boolean success, String errorMessage) {
				if (success) {
					if (index + 1 < size) {
						sendSignaturesRecursiveFunction(index + 1, size);
					} else {
						pbLoader.setVisibility(View.INVISIBLE);
						txtStatus.setText("Bütün belgeler başarı ile imzalanmıştır. Otomatik olarak yönlendirileceksiniz.");
						callCallbackUrl();
					}
				} else {
					// A failed upload only re-enables the buttons, so the next sign tap re-signs
					// and re-sends every document from index 0.
					allowSigningAgain();
					Toast.makeText(activity, "Sunucu ile iletişim sırasında bir sorun ile karşılaşılmıştır\n" + errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		};

		Log.i(LOG_TAG, "### Sending document at index " + index);
		DocumentToBeSigned document = this.documentsList.get(index);
		// The same space-free hex form used for the certificate.
		String signatureHex = OctetString.getHexString(document.getSignature(), "utf-8").replaceAll(" ", "");
		new FinalizeUrlTask(response, finalizeUrl, transactionUUID, document.getDocumentUuid(), signatureHex).execute();
	}

	private void callCallbackUrl() {
		Log.i(LOG_TAG, "Calling callback url " + callbackUrl);
		if (callbackUrl == null || callbackUrl.isEmpty()) {
			return;
		}

		// The one-second delay keeps the success text visible before the VIEW intent hands the
		// callback address to whatever app handles it.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Uri uri = Uri.parse(callbackUrl);

				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}, 1000);
	}

	private void showSigningInfo() {
		final TextView txtStatus = findViewById(R.id.txtStatus);

		// Message for a launch without a transaction id; otherwise the user is told to connect a
		// reader.
		if (transactionUUID == null || transactionUUID.isEmpty()) {
			txtStatus.setText("Herhangi bir imzalama işleminiz bulunmamaktadır.");
		} else {
			txtStatus.setText("İmza işlemini yerine getirmek için, lütfen akıllı kart okuyucunuza bağlanınız.");
		}
	}

//	===== Pinpad approach
	private void showPinpadDialog() {
		// The PIN is entered masked and passed on as typed, with no length or empty check. Cancel
		// only closes the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("e-İmza PIN'inizi Giriniz");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		input.setGravity(Gravity.CENTER_HORIZONTAL);
		builder.setView(input);

		builder.setPositiveButton("İmzala", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String pin = input.getText().toString();
				performSigningOfTheDocuments(pin);
			}
		});

		builder.setNegativeButton("İptal", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.show();
	}
}
