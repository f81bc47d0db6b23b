/*
 * Shows a dated notice of two pages, read from a raw JSON resource, only within its from/expires
 * window and only until the user confirms it. onCreate loads message1 and switches to message2
 * once message1 has expired, and msgNum records which one is active. onCreate also finishes if
 * that message was already confirmed or if the current time falls outside its window. onResume
 * binds the views, shows page 0 and installs the button handler. The button moves to page 1, and a
 * second press stores the confirmation in shared preferences and closes the screen. getJsonData
 * and readMessage turn a resource into the date, id and page fields.
 */
package de.fenvonia.callabike.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import de.fenvonia.callabike.CABBaseActivity;
import de.fenvonia.callabike.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Activity to display Messages
 */
public class MessageActivity extends CABBaseActivity {
	
	/**
	 * Start and end of the active message's display window, both filled by readMessage.
	 */
	public Date dateStart;
	public Date dateEnd;
	/**
	 * Page texts of the active message, in JSON order; the UI reads index 0 and 1.
	 */
	public ArrayList<String> message;
	public int msgIndex = 0;
	/**
	 * Which resource is active (1 or 2); selects the value written to and compared against the
	 * shared preference.
	 */
	public int msgNum = 1;
	public String messageId;
	private String prefMsgSeen = "MSGSEEN";
	private Toolbar toolbar;
	TextView messageTextView, nextTextView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_message);

		toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		if (Build.VERSION.SDK_INT >= 21) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(), R.color.color_primary_dark));
		}

		String currentDateString;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
		message = new ArrayList<String>();

		Calendar cal = Calendar.getInstance();

		// Formatting and re-parsing drops the milliseconds, so 12:00:00.750 becomes 12:00:00.000
		// and the window checks work at second precision.
		currentDateString = dateFormat.format(cal.getTime());
		Date dateTime = null;
		try {
			dateTime = dateFormat.parse(currentDateString);
		}
		catch (ParseException e) {
			Timber.e(e);
		}

		String jsonStringMessage = getJsonData("raw/message1");
		readMessage(jsonStringMessage);

		// Once the first message's end has passed, the second resource replaces all fields, so the
		// seen check and the window check below apply to message 2.
		if (dateTime.getTime() > dateEnd.getTime()) {
			jsonStringMessage = getJsonData("raw/message2");
			readMessage(jsonStringMessage);
			msgNum = 2;
		}
		if (isMessageSeen())
			finish();

		if (dateTime != null) {
			if (dateStart.getTime() > dateTime.getTime() || (dateTime.getTime()) > dateEnd.getTime()) {
				finish(); // show message only within its time window
			}
		}
	}

	public void saveMessageSeen() {
		SharedPreferences.Editor editor = settings.edit();

		// Both messages share the one MSGSEEN key, so confirming message 2 overwrites "seen1".
		if (msgNum == 1)
			editor.putString(prefMsgSeen, "seen1");
		else if (msgNum == 2)
			editor.putString(prefMsgSeen, "seen2");
		editor.commit();
	}

	public Boolean isMessageSeen() {
		if (msgNum == 1) {
			// The default "-1" applies when nothing has been stored yet and never matches, so the
			// message counts as unseen.
			if (settings.getString(prefMsgSeen, "-1").equals("seen1")) {
				return true;
			}
		}

		else if (msgNum == 2) {
			if (settings.getString(prefMsgSeen, "-1").equals("seen2")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onResume() {

		super.onResume();
		fetchViews();
		msgIndex = 0;

		getSupportActionBar().setHomeButtonEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// Each resume restarts at the first page; page 0 must exist, and page 1 must exist for the
		// button to work.
		messageTextView.setText(message.get(0));
		nextTextView.setText("Weiter");

		setupCallbacks();
		// Reloads the preference file named by pref_filename into the inherited settings field,
		// which saveMessageSeen and isMessageSeen use.
		settings = getSharedPreferences(getString(R.string.pref_filename), Context.MODE_PRIVATE);
	}

	public void setupCallbacks() {
		nextTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two-step flow: the first press shows page 1 and relabels the button, and the
				// second press persists the confirmation and closes.
				if (msgIndex == 0) {
					messageTextView.setText(message.get(1));

					nextTextView.setText("Best\u00e4tigen");
					msgIndex = 1;
				}
				else if (msgIndex == 1) {
					saveMessageSeen();
					finish();
				}
			}
		});
	}

	@Override
	protected boolean shouldEnableHomeAsUp() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back on page 1 returns to page 0. Because super is never called, back does nothing on
		// page 0, so the screen can only be left by confirming.
		if (msgIndex != 0) {
			msgIndex = 0;
			messageTextView.setText(message.get(0));
			nextTextView.setText("Weiter");
		}
	}

	public void fetchViews() {
		messageTextView = (TextView) findViewById(R.id.messageTextViewMessage);
		nextTextView = (TextView) findViewById(R.id.messageNextPageView);
	}

	public String getJsonData(String filename) {
		// get json from file
		Resources res = getResources();
		// Resolves a name such as "raw/message1" to a raw resource id in this app's package.
		int i = res.getIdentifier(filename, "raw", this.getPackageName());

		String jsonString = "";
		InputStream inputStream = getResources().openRawResource(i);
		if (inputStream != null) {
			try {
				Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));

				char[] buffer = new char[1024];
				int charsRead;
				// Reads in chunks of up to 1024 chars until end of stream. On an I/O error,
				// whatever was read so far is returned, possibly "".
				while ((charsRead = reader.read(buffer)) != -1) {
					jsonString += String.valueOf(buffer, 0, charsRead);
				}

				reader.close();

				Log.i("json", "json" + jsonString);
			}
			catch (UnsupportedEncodingException e) {
				Timber.e(e);
			}
			catch (IOException e) {
				Timber.e(e);
			}
		}
		return jsonString;
	}

	public void readMessage(String jsonString) {
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(jsonString);

		}
		catch (JSONException e) {
			Timber.e(e);
		}

		JSONArray jArray;
		String dateStartString = "";
		String dateEndString = "";

		try {

			// A JSON error here leaves the later fields at their earlier values and both date
			// strings empty.
			dateStartString = jsonObject.getString("from");
			dateEndString = jsonObject.getString("expires");
			messageId = jsonObject.getString("id");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		// Turns an ISO-style "yyyy-MM-ddTHH:mm:ss" value into the space-separated form the pattern
		// below expects. Dates are read in the device's default time zone.
		dateStartString = dateStartString.replace("T", " ");
		dateEndString = dateEndString.replace("T", " ");

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);

		try {
			dateStart = dateFormat.parse(dateStartString);
			dateEnd = dateFormat.parse(dateEndString);

			Log.i("date", "date " + dateStart + "  " + dateEnd);

		}
		catch (Exception e) {
			Timber.e(e);

		}

		jArray = null;

		try {
			jArray = jsonObject.getJSONArray("pages");

		}
		catch (JSONException e) {
			Timber.e(e);
		}
		// Clearing first makes loading message2 replace message1's pages instead of appending to
		// them.
		message.clear();

		for (int i = 0; i < jArray.length(); i++) {
			try {

				// A page without a "message" string is skipped, so later pages move down one
				// index.
				JSONObject oneObject = jArray.getJSONObject(i);
				String messageText = oneObject.getString("message");
				message.add(messageText);

			}
			catch (JSONException e) {
				Timber.e(e);
			}
		}
		Log.i("message", message.get(0) + " ");

	}
}
