/*
 * Shows a list of bikes in a RecyclerView, one row per bike with its brand and number, and for
 * pedelecs a battery indicator that is filled in later. When a pedelec row is bound, the adapter
 * asks CABServiceHelper for the bike's info and registers a local broadcast receiver whose action
 * is the returned request id. When the broadcast arrives, the stored SOAP result is parsed and the
 * row's icon and percent text are updated, or set to the unknown state on any failure. Each holder
 * keeps its pending receiver, so a recycled row drops the old request before a new one starts. Row
 * clicks pass through the holder to the callback given to setOnItemClicked, which must be set
 * before any row is clicked.
 */
package de.fenvonia.callabike.bottomsheet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltetec.core.debug.TraceLog;

import de.fenvonia.callabike.R;
import de.fenvonia.callabike.apiclient.data.Bike;
import de.fenvonia.callabike.apiclient.lib.CABService;
import de.fenvonia.callabike.apiclient.lib.CABServiceHelper;

import java.util.ArrayList;

import org.fenvonia.ksoap2.SoapFault;
import org.fenvonia.ksoap2.serialization.SoapObject;

import timber.log.Timber;

public class FreeBikesAdapter extends RecyclerView.Adapter<FreeBikesAdapter.BikeHolder> {

    public interface OnItemClicked {
        void clickItem(Bike bike);
    }

    private Context context;
    private ArrayList<Bike> bikeList;
    private OnItemClicked clickCallback;
    /**
     * Format string read once; onBindViewHolder fills it with the brand name, then the bike
     * number.
     */
    private String stationNumber;
    /**
     * Text shown whenever the charge level can't be read or its state is unknown.
     */
    private static final String UNKNOWN_BATTERY_LEVEL = "-";


    /**
     * The list is kept by reference, and setData clears and refills that same list, so the
     * caller's list changes with it.
     */
    public FreeBikesAdapter(Context context, ArrayList<Bike> bikeList) {
        this.context = context;
        this.bikeList = bikeList;
        stationNumber = context.getResources().getString(R.string.station_view_number);
    }

    @NonNull
    @Override
    public BikeHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.simple_free_bikes_list, viewGroup, false);
        BikeHolder holder = new BikeHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FreeBikesAdapter.BikeHolder bikeHolder, int i) {
        final Bike currentBike = bikeList.get(i);

        bikeHolder.bindBikeText(String.format(stationNumber, currentBike.getMarkeName(context.getResources()), currentBike.getBikeNumber()));


        // A recycled holder may still wait on a previous bike's request; unregistering first keeps
        // that late result out of this row.
        releaseReceiver(bikeHolder);
        if (currentBike.isPedelec()) {
            //Load Bike battery information
            bikeHolder.batteryContainer.setVisibility(View.VISIBLE);
            // The spinner stays up and the battery details stay hidden until the broadcast is
            // handled.
            bikeHolder.loadingView.setVisibility(View.VISIBLE);
            bikeHolder.batteryInfo.setVisibility(View.GONE);
            startGetBikeInfo(currentBike.getBikeNumber(), bikeHolder);

        } else {
            // INVISIBLE keeps the container's space in the layout, unlike GONE.
            bikeHolder.batteryContainer.setVisibility(View.INVISIBLE);
        }

        bikeHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // currentBike is captured per bind, so the click reports the bike this row shows
                // now.
                clickCallback.clickItem(currentBike);
            }
        });


    }

    private void startGetBikeInfo(final String bikeNr, final BikeHolder holder) {
        final CABServiceHelper serviceHelper = CABServiceHelper.current();
        // The returned id is the key for both the broadcast action and retrieveResult.
        long requestId = serviceHelper.getBikeInfo(bikeNr);
        createResultReceiver(requestId, holder);
    }

    private void createResultReceiver(final long id, final BikeHolder holder) {
        // Register intent filter for requestId
        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The receiver is one-shot: it unregisters itself and clears holder.receiver
                // before checking the outcome.
                releaseReceiver(holder);
                // A missing extra reads as -1, which only counts as success if it equals
                // REQUEST_SUCCEEDED.
                final int resultCode = intent.getIntExtra("RESULT_CODE", -1);
                TraceLog.Log("cab", "startGetBikeInfo result code " + resultCode);
                if (resultCode != CABService.REQUEST_SUCCEEDED) {
                    handleErrorCases(holder);
                    return;
                }
                final long requestId = intent.getLongExtra("REQUEST_ID", -1);
                TraceLog.Log("hal", "startGetBikeInfo request id " + requestId);
                final byte[] response = CABServiceHelper.current().retrieveResult(requestId);
                getBikeInfo(response, holder);
            }

        };

        // Each request gets its own action, so id 42 gives action "42" and this receiver hears
        // only that request.
        IntentFilter intentFilter = new IntentFilter(String.valueOf(id));
        TraceLog.Log("cab", "startGetBikeInfo " + id);
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, intentFilter);
        // Kept so releaseReceiver can unregister it on rebind or when the result arrives.
        holder.receiver = mBroadcastReceiver;
    }

    /**
     * Does nothing when no request is pending, so it can be called on every bind.
     */
    private void releaseReceiver(BikeHolder holder) {
        if (holder.receiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(holder.receiver);
            holder.receiver = null;
        }
    }

    /**
     * A parse fault, a null result or a result with no properties all end in the unknown battery
     * state.
     */
    private void getBikeInfo(byte[] response, BikeHolder holder) {
        SoapObject soapObject;
        try {
            soapObject = SoapObject.parseResponse(response);
        } catch (SoapFault soapFault) {
            Timber.e(soapFault);
            handleErrorCases(holder);
            return;
        }

        if (soapObject == null) {
            handleErrorCases(holder);
            return;
        }

        SoapObject object;
        Bike bike;

        // NB. it is important to test whether not only bike is not null, but it has any data at all
        if (soapObject.getPropertyCount() != 0) {
            holder.loadingView.setVisibility(View.GONE);
            holder.batteryInfo.setVisibility(View.VISIBLE);
        } else {
            handleErrorCases(holder);
            return;
        }

        // Only the first property is read as the bike record.
        object = (SoapObject) soapObject.getProperty(0);
        bike = new Bike(object);
        final int chargeLevel = bike.getPedelecInfo().getChargeLevel();
        // With a charge level of 80, not_charging shows the full icon with "80%" and charging
        // shows the charging icon with "80%".
        switch (bike.getPedelecInfo().getChargeState()) {
            case unknown:
                updateBatteryUI(holder, R.drawable.ic_battery_unknown, UNKNOWN_BATTERY_LEVEL);
                break;
            case not_charging:
                updateBatteryUI(holder, R.drawable.ic_battery_full, chargeLevel + "%");
                break;
            case charging:
                updateBatteryUI(holder, R.drawable.ic_battery_charging, chargeLevel + "%");
                break;
        }
    }

    private void updateBatteryUI(BikeHolder holder, int drawable, String text) {
        holder.batteryImage.setImageResource(drawable);
        holder.batteryPercent.setText(text);
    }

    /**
     * The error state hides the spinner and shows the unknown icon with "-".
     */
    private void handleErrorCases(BikeHolder holder) {
        final int drawable = R.drawable.ic_battery_unknown;
        final String batteryLevel = UNKNOWN_BATTERY_LEVEL;

        holder.loadingView.setVisibility(View.GONE);
        holder.batteryInfo.setVisibility(View.VISIBLE);
        updateBatteryUI(holder, drawable, batteryLevel);

    }

    @Override
    public int getItemCount() {
        return bikeList.size();
    }


    /**
     * Contents are replaced in place and every row is rebound.
     */
    public void setData(ArrayList<Bike> data) {
        bikeList.clear();
        bikeList.addAll(data);
        notifyDataSetChanged();
    }

    /**
     * Returns the first bike's number, or "" when the list is empty.
     */
    public String getFirstBike() {
        return bikeList.isEmpty() ? "" : bikeList.get(0).getBikeNumber();
    }


    public void setOnItemClicked(OnItemClicked clickCallback) {
        this.clickCallback = clickCallback;
    }

    public static class BikeHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View.OnClickListener listener;
        private TextView textView;
        private TextView batteryPercent;
        private RelativeLayout batteryContainer;
        private ImageView batteryImage;
        private LinearLayout batteryInfo;
        private ProgressBar loadingView;
        /**
         * Receiver for this row's pending battery request, or null when none is pending.
         */
        private BroadcastReceiver receiver;


        public BikeHolder(@NonNull View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.simple_free_bikes_list_bike_nr);
            batteryPercent = itemView.findViewById(R.id.battery_percent);
            batteryContainer = itemView.findViewById(R.id.battery_container);
            batteryImage = itemView.findViewById(R.id.battery_ic);
            batteryInfo = itemView.findViewById(R.id.battery_info);
            loadingView = itemView.findViewById(R.id.battery_progress);

            // The holder registers itself once as the view's listener and forwards to whatever
            // listener the latest bind set.
            itemView.setOnClickListener(this);
        }

        public void bindBikeText(String bikeNumberName) {
            textView.setText(bikeNumberName);
        }

        public void setClickListener(View.OnClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            // The listener is set on each onBindViewHolder call.
            listener.onClick(view);
        }
    }


}
