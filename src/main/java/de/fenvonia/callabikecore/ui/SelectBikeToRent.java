/*
 * Lists the free bikes at one rent location and lets the user rent one, get directions there, or
 * enter a bike number instead. onCreate reads the location and an optional start position from the
 * intent extras, then fetches the views, fills the list and attaches the callbacks, in that order,
 * because each step uses the fields set before it. Picking a bike opens a confirmation dialog for
 * it. The login menu item starts LoginActivity for a result, and that result is ignored here.
 */
package de.fenvonia.callabikecore.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.seltetec.core.ui.NonScrollingListView;
import com.seltetec.core.ui.NonScrollingListView.ItemViewBuilder;
import com.seltetec.core.ui.NonScrollingListView.OnItemClickListener;
import com.seltetec.core.ui.dialog.IDialogParentActivity;
import com.google.android.gms.maps.model.LatLng;

import de.fenvonia.callabike2core.R;
import de.fenvonia.callabikecore.CABBaseActivity;
import de.fenvonia.callabikecore.dialogs.RentBikeConfirmDialog;
import de.fenvonia.callabikelib.data.Bike;
import de.fenvonia.callabikelib.data.RentLocation;

import java.util.ArrayList;

public class SelectBikeToRent extends CABBaseActivity implements IDialogParentActivity
{

    /**
     * Request code for the login screen. onActivityResult matches on it to drop the login result.
     */
    public static final int RENT_USER_LOGIN = 1;

    /**
     * The location comes from the "location" extra and is required, since onCreate dereferences
     * it. currentLocation stays null unless a "srcLat" extra was passed.
     */
    private RentLocation selectedLocation;
    private LatLng currentLocation;
    private NonScrollingListView bikeListView;
    private TextView locationView;
    private Button directionsButton;

    /**
     * Determines directions for getting from the current position to the
     * currently selected rent location.
     */
    protected void getDirections()
    {
        // The position array is read as latitude at index 0 and longitude at index 1.
        double[] pos = selectedLocation.getPosition();
        LatLng dstLocation = new LatLng(pos[0], pos[1]);
        getCABApplication().getDirections(this, currentLocation, dstLocation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_bike_to_rent);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            selectedLocation = (RentLocation) extras.getSerializable("location");
            // Only "srcLat" is checked. If "srcLong" is missing, Bundle.getDouble returns 0.0 for
            // it.
            if (extras.containsKey("srcLat"))
            {
                currentLocation = new LatLng(extras.getDouble("srcLat"),extras.getDouble("srcLong"));
            }
        }

        // Must run before the lines below, because they all use the fetched view fields.
        fetchViews();

        // setup texts with information about rent location
        locationView.setText(selectedLocation.getAddress());


        // setup bike list items
        setupBikeListView();
        // setup all callbacks for the buttons
        setupCallbacks();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        // The menu supplies the login item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.activity_rent, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // Handle item selection
        boolean result = false;

        int itemId = item.getItemId();
        if (itemId == android.R.id.home)
        {
            finish();
            result = true;
        }
        else if (itemId == R.id.menu_login)
        {
            login();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    protected void fetchViews()
    {
        bikeListView = (NonScrollingListView) findViewById(R.id.bike_list);
        directionsButton = (Button) findViewById(R.id.get_directions);
        locationView = (TextView) findViewById(R.id.rent_location);
    }

    protected void setupCallbacks()
    {
        // The directions button works only when a start position was given. Otherwise it is
        // disabled and has no listener.
        if (currentLocation != null)
        {
            directionsButton.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    getDirections();
                }
            });
        } else
        {
            directionsButton.setEnabled(false);
        }

        // A second button lets the user type a bike number instead of choosing from the list.
        Button rentOther = (Button) findViewById(R.id.enter_bike_nr);
        rentOther.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                enterBikeNr();
            }
        });

        bikeListView.setOnItemClickListener(new OnItemClickListener()
        {

            @Override
            public void onItemClicked(View view, Object item)
            {
                Bike selectedBike = (Bike) item;
                rentBike(selectedBike);
            }
        });

    }

    private void setupBikeListView()
    {
        // Only the location's free bikes are listed. The list is cleared first, so a repeated call
        // does not duplicate rows.
        ArrayList<Bike> bikes = selectedLocation.getFreeBikes();
        bikeListView.clearItems();
        bikeListView.addItems(bikes, new ItemViewBuilder()
        {

            @Override
            public View createView(Object item)
            {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so the row's root layout params are not applied
                // against a container.
                View itemView = inflater.inflate(R.layout.bike_to_rent_item, null);

                Bike bike = (Bike) item;

                TextView bikeNr = (TextView) itemView.findViewById(R.id.bike_nr);
                bikeNr.setText(bike.getBikeNumber());

                // Pedelecs get the e-bike label. Other bikes keep the label from the layout.
                if (bike.isPedelec())
                {
                    TextView bikeNrLabel = (TextView) itemView.findViewById(R.id.bike_nr_label);
                    bikeNrLabel.setText(R.string.ebike_nr_label);
                }

                return itemView;
            }

            // Rows are fully built in createView, so there is nothing to refresh here.
            @Override
            public void updateView(View view, Object entry)
            {

            }
        }, new OnItemClickListener()
        {

            @Override
            public void onItemClicked(View view, Object item)
            {

                Bike selectedBike = (Bike) item;
                rentBike(selectedBike);
            }
        });
    }

    /**
     * No dialog listeners are connected, so the confirmation dialog runs without callbacks into
     * this activity.
     */
    @Override
    public void connectDialogListeners(DialogFragment currentDialog, int dialogType)
    {

    }

    @Override
    public void login(){
        Intent loginIntent = new Intent(this, LoginActivity.class);
        startActivityForResult(loginIntent, RENT_USER_LOGIN);
    }

    /**
     * Builds the confirmation dialog for the chosen bike and shows it under the tag "RENTBIKE".
     */
    protected void rentBike(Bike bike)
    {
        RentBikeConfirmDialog rentBikeDialog = RentBikeConfirmDialog.newInstance(bike);
        rentBikeDialog.show(getSupportFragmentManager(), "RENTBIKE");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // results of the login request are not handled here
        if(requestCode != RENT_USER_LOGIN){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
