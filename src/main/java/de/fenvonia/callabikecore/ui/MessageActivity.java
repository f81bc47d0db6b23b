/*
 * Shows a two-page notice stored as JSON in raw resources, at most once, and only while the
 * current time lies inside the notice's validity window. onCreate loads message1 first, and
 * switches to message2 when message1 has already expired. It then closes the activity if the
 * active notice was already marked seen, or if the current time is outside its window. onResume
 * puts page one on screen. The next button steps to page two and then stores a seen marker in
 * SharedPreferences before closing. readMessage fills dateStart, dateEnd, messageId and the page
 * list that every later step reads.
 */
package de.fenvonia.callabikecore.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.TextView;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;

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

public class MessageActivity extends CABBaseActivity
{
    /**
     * dateStart and dateEnd always describe whichever message readMessage parsed last, and message
     * holds that message's page texts in order.
     */
    public Date dateStart, dateEnd;
    public ArrayList<String> message;
    /**
     * msgIndex is the page on screen: 0 is the first page with the "Weiter" button, and 1 is the
     * second page with "Bestätigen". msgNum is 1 or 2 and picks the seen marker that is saved and
     * checked.
     */
    public int msgIndex = 0;
    public int msgNum = 1;
    public String messageId;
    TextView messageTextView, nextTextView;
    private Toolbar toolbar;
    /**
     * One preference key is shared by both messages and holds either "seen1" or "seen2".
     */
    private String prefMsgSeen = "MSGSEEN";
    @Override
    protected boolean shouldEnableHomeAsUp()
    {
        return false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);


        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        // Android 5.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(ContextCompat.getColor(getApplicationContext(),R.color.color_primary_dark));
        }
        // The current time is formatted and then parsed back with the same pattern, which
        // truncates it to whole seconds. For example, 10:15:30.750 becomes 10:15:30, the same
        // precision as the message dates.
        Date currentDate = null;
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        message = new ArrayList<String>();
        String currentDateStr = formatter.format(calendar.getTime());
        try
        {
            currentDate = formatter.parse(currentDateStr);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        readMessage(getJsonData("raw/message1"));
        if (currentDate.getTime() > dateEnd.getTime())
        {
            readMessage(getJsonData("raw/message2"));
            msgNum = 2;
        }
        // finish only schedules the close, and onCreate keeps running, so the window check below
        // still executes.
        if (isMessageSeen())
        {
            finish();
        }
        // The notice stays open only when start <= now <= end, inclusive to the second. With a
        // window from 10:00:00 to 12:00:00, it shows at 12:00:00 and closes at 12:00:01.
        if (currentDate != null && (dateStart.getTime() > currentDate.getTime() || currentDate.getTime() > dateEnd.getTime()))
        {
            finish();
        }

    }

    /**
     * Runs when the user confirms the last page. commit writes synchronously, so the marker is
     * stored before finish is called.
     */
    public void saveMessageSeen()
    {
        // Remember in SharedPreferences which message has been seen
        Editor editor = settings.edit();
        if (msgNum == 1)
        {
            editor.putString(prefMsgSeen,"seen1");
        }
        else if (msgNum == 2)
        {
            editor.putString(prefMsgSeen,"seen2");
        }

        editor.commit();

    }


    /**
     * Returns true only when the stored marker matches the current msgNum. The default "-1"
     * matches neither marker, so a notice counts as unseen until it is confirmed, and any other
     * msgNum gives false.
     */
    public Boolean isMessageSeen()
    {
        if (msgNum == 1)
        {
            if (settings.getString(prefMsgSeen,"-1").equals("seen1"))
            {
                return true;
            }
        }
        else if (msgNum == 2)
        {
            if (settings.getString(prefMsgSeen,"-1").equals("seen2"))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume(){
        super.onResume();

        fetchViews();
        // Each resume starts again on the first page.
        msgIndex = 0;
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Requires the loaded message to have at least one page.
        messageTextView.setText(message.get(0));
        nextTextView.setText("Weiter");
        setupCallbacks();
        // Opens the app's preference file in private mode, the same store that saveMessageSeen and
        // isMessageSeen use.
        settings = getSharedPreferences(getString(R.string.pref_filename), Context
                .MODE_PRIVATE);
    }

    public void setupCallbacks()
    {
        nextTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The first tap shows page two, which needs at least two entries in message. The
                // second tap saves the seen marker and closes the activity.
                if (msgIndex == 0)
                {
                    messageTextView.setText(message.get(1));
                    nextTextView.setText("Bestätigen");
                    msgIndex = 1;
                }
                else if (msgIndex == 1)
                {
                    saveMessageSeen();
                    finish();
                }

            }
        });
    }

    /**
     * On page two, back returns to page one. On page one nothing happens because super is not
     * called, so back never closes the activity and the user must confirm.
     */
    @Override
    public void onBackPressed()
    {
        if (msgIndex != 0)
        {
            msgIndex = 0;
            messageTextView.setText(message.get(0));
            nextTextView.setText("Weiter");
        }
    }

    public void fetchViews()
    {
        messageTextView = (TextView)findViewById(R.id.messageTextViewMessage);
        nextTextView = (TextView) findViewById(R.id.messageNextPageView);
    }


    /**
     * Resolves the resource by name within this package and decodes it as UTF-8 in 1024-char
     * chunks. Each read appends only count chars, so a short final chunk adds no stale characters.
     * On IOException it returns whatever text was read so far.
     */
    public String getJsonData(String _file)
    {
        String json = "";
        InputStream inputStream = getResources().openRawResource(
                getResources().getIdentifier(_file,
                        "raw", getPackageName()));
        if (inputStream != null)
        {
            try
            {
                Reader re = new BufferedReader(new InputStreamReader(inputStream, "UTF8"));
                char[] arr = new char[1024];
                int count;
                while ((count = re.read(arr)) != -1)
                {
                    json += String.valueOf(arr, 0, count);
                }
                re.close();
                Log.i("json", "json" + json);
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Reads "from", "expires", "id" and the "pages" array. JSON errors are only logged, and
     * processing continues with the values read so far.
     */
    public void readMessage(String message)
    {
        JSONObject obj = null;
        try
        {
            obj = new JSONObject(message);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        String dateS = "", dateE = "";
        try
        {
            dateS = obj.getString("from");
            dateE = obj.getString("expires");
            messageId = obj.getString("id");
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        // Replacing "T" with a space lets values shaped like yyyy-MM-ddTHH:mm:ss match the pattern
        // "yyyy-MM-dd HH:mm:ss".
        dateS = dateS.replace("T", " ");
        dateE = dateE.replace("T", " ");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY);
        try
        {
            dateStart = formatter.parse(dateS);
            dateEnd = formatter.parse(dateE);
            Log.i("date", "date " + dateStart + "  " + dateEnd);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        JSONArray pages = null;
        try
        {
            pages = obj.getJSONArray("pages");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Clearing the list first means loading message2 replaces message1's pages rather than
        // appending to them.
        this.message.clear();
        for (int i = 0; i < pages.length(); i++)
        {
            try
            {
                JSONObject page = pages.getJSONObject(i);

                for (int j = 0; j < page.length(); j++)
                {
                    String pageMessage = page.getString("message");
                    this.message.add(pageMessage);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        Log.i("message", this.message.get(0) + " ");
    }
}
