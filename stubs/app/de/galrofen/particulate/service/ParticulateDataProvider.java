// Stand-in for de.galrofen.particulate.service.ParticulateDataProvider of the particulate library,
// which no registry serves: Retrofit client of the programme backend (served here by the backend
// stand-in in stubs/server when the system property callabike.server points at it).
package de.galrofen.particulate.service;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.galrofen.particulate.auth.AuthData;
import de.galrofen.particulate.auth.HalResponse;
import de.galrofen.particulate.auth.HalToken;
import de.galrofen.particulate.model.ParticulateResponse;
import de.galrofen.particulate.service.error.ParticulateException;
import de.galrofen.particulate.service.error.RetrofitErrorHandler;

import java.util.function.Consumer;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Logs in with the AuthData for an auth key and loads the coins with it. An answer
 * {"error": reason} reaches the handler as a ParticulateException, a failed call as its Throwable;
 * results and errors arrive on the main thread.
 */
public class ParticulateDataProvider implements ParticulateProvider {

    interface Service {
        @POST("particulate/login")
        Call<JsonObject> login(@Body AuthData authData);

        @POST("particulate/coins")
        Call<JsonObject> coins(@Body HalToken token);
    }

    // Only @Expose fields go over the wire (HalToken keeps expiresIn to itself).
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private final AuthData authData;
    private final boolean testMode;
    private final String baseUrl;
    private final Service service;
    private HalToken token;

    public ParticulateDataProvider(AuthData authData, Interceptor interceptor, boolean testMode) {
        this.authData = authData;
        this.testMode = testMode;
        baseUrl = System.getProperty("callabike.server",
                testMode ? "https://particulate-test.example" : "https://particulate.example") + "/";
        final Handler mainThread = new Handler(Looper.getMainLooper());
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(new OkHttpClient.Builder().addInterceptor(interceptor).build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .callbackExecutor(mainThread::post)
                .build()
                .create(Service.class);
    }

    @Override
    public LiveData<ParticulateResponse> login(RetrofitErrorHandler handler) {
        final MutableLiveData<ParticulateResponse> result = new MutableLiveData<>();
        final Runnable loggedIn = () -> result.setValue(new ParticulateResponse());
        // A key still within its validity is kept; only the coins call learns that the backend
        // dropped it earlier.
        if (hasKey()) {
            loggedIn.run();
        } else {
            login(handler, loggedIn);
        }
        return result;
    }

    @Override
    public LiveData<ParticulateResponse> updateCoins(final RetrofitErrorHandler handler) {
        final MutableLiveData<ParticulateResponse> result = new MutableLiveData<>();
        Runnable coins = () -> enqueue(service.coins(token), handler,
                body -> result.setValue(gson.fromJson(body, ParticulateResponse.class)));
        // Without a key that is still valid, log in first.
        if (hasKey()) {
            coins.run();
        } else {
            login(handler, coins);
        }
        return result;
    }

    @Override
    public void refreshAuthKey() {
        token = null;
    }

    @Override
    public String getLink() {
        return baseUrl + "particulate/";
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    private boolean hasKey() {
        return token != null && token.getExpiresIn() > System.currentTimeMillis();
    }

    private void login(RetrofitErrorHandler handler, final Runnable then) {
        enqueue(service.login(authData), handler, body -> {
            HalResponse response = gson.fromJson(body, HalResponse.class);
            // expiresIn holds the time (ms) at which the key runs out; validity is in seconds.
            token = new HalToken(response.getAuthKey(),
                    System.currentTimeMillis() + response.getValidity() * 1000);
            then.run();
        });
    }

    private void enqueue(Call<JsonObject> call, final RetrofitErrorHandler handler,
            final Consumer<JsonObject> onSuccess) {
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                JsonObject body = response.body();
                if (body == null) {
                    handler.handle(new HttpException(response));
                } else if (body.has("error")) {
                    handler.handle(new ParticulateException(body.get("error").getAsString()));
                } else {
                    onSuccess.accept(body);
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                handler.handle(t);
            }
        });
    }
}
