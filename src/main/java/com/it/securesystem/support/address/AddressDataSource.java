/*
 * Turns a map coordinate into an Address, either through the shared Retrofit geocoding API or
 * through the platform Geocoder. The API paths send the coordinate as "lat,lng", accept only a
 * successful reply whose status equals "ok" ignoring case, and build the Address from the first
 * result. The geocoder path rebuilds the platform result as six components in the order Address
 * reads them. The callback form runs the geocoder lookup on a new single-thread executor and
 * reports success only when a formatted address was found.
 */
package com.it.securesystem.support.address;

import android.location.Geocoder;

import com.google.android.gms.maps.model.LatLng;
import com.it.securesystem.App;
import com.it.securesystem.support.Debug;
import com.it.securesystem.utils.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit2.Call;
import retrofit2.Response;

public class AddressDataSource {
    private static final String TAG = AddressDataSource.class.getSimpleName();

    /**
     * One Retrofit service shared by every instance, created when the class loads.
     */
    private static final GoogleAddressApi API = GoogleAddressApiClient.getClient().create(GoogleAddressApi.class);

    private Call<GoogleAddressApiResponse> mAddressCall;
    private ExecutorService mExecutorService;

    /**
     * Blocks the calling thread on a network request. Any failure, including an empty results
     * list, returns the empty-field Address built first. Example: (12.5, -3.25) is sent as
     * "12.5,-3.25".
     */
    public Address getAddress(LatLng location) {
        final String latLng = String.valueOf(location.latitude).concat(",").concat(String.valueOf(location.longitude));
        Address address = new Address(new AddressResult());

        try {
            Response<GoogleAddressApiResponse> response = API.requestAddress(latLng).execute();

            if (response == null || !response.isSuccessful() || response.body() == null || !"ok".equalsIgnoreCase(response.body().getStatus())) {
                return address;
            }

            address = new Address(response.body().getAddressResults().get(0));

        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        return address;
    }

    public void getAddress(LatLng location, Callback callback) {

        // shutdown() does not stop a lookup already submitted, so an earlier request can still
        // finish and call its own callback after this one starts.
        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdown();
        }

        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorService.submit(() -> {
            Address address = getAddressFromGeoCoder(location);
            if (address.getFormattedAddress().isEmpty()) {
                // Both callbacks run on the executor's worker thread, not on the caller's thread.
                callback.onFailure(new Throwable("Not found!"));
            } else {
                callback.onSuccess(address);
            }
        });
        // Lets the worker thread end once the lookup is done.
        mExecutorService.shutdown();
    }

    private void getAddressFromApi(LatLng location, Callback callback) {
        final String latLng = String.valueOf(location.latitude).concat(",").concat(String.valueOf(location.longitude));

        // Cancelling the previous call keeps only the newest request active for this instance.
        if (mAddressCall != null) {
            mAddressCall.cancel();
        }

        mAddressCall = API.requestAddress(latLng);
        mAddressCall.enqueue(new retrofit2.Callback<GoogleAddressApiResponse>() {
            @Override
            public void onResponse(Call<GoogleAddressApiResponse> call, Response<GoogleAddressApiResponse> response) {
                if (response == null || !response.isSuccessful() || response.body() == null || !"ok".equalsIgnoreCase(response.body().getStatus())) {
                    callback.onFailure(new Throwable("Api Failure!"));
                    return;
                }
                // Catches a reply with no results, where get(0) throws.
                try {
                    callback.onSuccess(new Address(response.body().getAddressResults().get(0)));
                } catch (Exception e) {
                    callback.onFailure(new Throwable("Api Failure!"));
                }
            }

            @Override
            public void onFailure(Call<GoogleAddressApiResponse> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }

    public Address getAddressFromGeoCoder(LatLng location) {

        // Starts empty, so any failure below still yields an Address with blank fields.
        AddressResult result = new AddressResult();

        try {
            Geocoder geocoder = new Geocoder(App.getInstance(), Locale.getDefault());
            List<android.location.Address> addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);

            if (addresses == null || addresses.isEmpty()) {
                return new Address(result);
            }

            android.location.Address address = addresses.get(0);
            String formattedAddress = StringUtils.nonNull(address.getAddressLine(0));
            String city = StringUtils.nonNull(address.getLocality());
            String neighborhood = StringUtils.nonNull(address.getSubLocality());
            String street = StringUtils.nonNull(address.getThoroughfare());
            String houseNumber = StringUtils.nonNull(address.getSubThoroughfare());

            // Example: house number "12" and street "Main St" become "12, Main St"; a house number
            // with no street becomes the street.
            if (!houseNumber.isEmpty()) {
                if (street.isEmpty()) {
                    street = houseNumber;
                } else {
                    street = houseNumber.concat(", ").concat(street);
                }
            }

            // Example: "Old Town" and "Springfield" become "Old Town, Springfield", which Address
            // later stores as its second street line; an empty neighborhood takes the city alone.
            if (neighborhood.isEmpty()) {
                neighborhood = city;
            } else if (!city.isEmpty()) {
                neighborhood = neighborhood.concat(", ").concat(city);
            }

            String state = StringUtils.nonNull(address.getAdminArea());
            String country = StringUtils.nonNull(address.getCountryName());
            String postalCode = StringUtils.nonNull(address.getPostalCode());

            // Order matters: Address reads these from the end, so the postal code must come last
            // and the street first.
            List<AddressComponent> components = result.getAddressComponents();
            components.add(getComponent(street));
            components.add(getComponent(neighborhood));
            components.add(getComponent(city));
            components.add(getComponent(state));
            components.add(getComponent(country));
            components.add(getComponent(postalCode));

            // The result's field starts null, so the list returned by the getter is not held by
            // the result until it is set back here.
            result.setAddressComponents(components);
            result.setFormattedAddress(formattedAddress);
        } catch (Exception e) {
            Debug.LogE(TAG, e);
        }
        return new Address(result);
    }

    private AddressComponent getComponent(String name) {
        AddressComponent component = new AddressComponent();
        component.setLongName(name);
        component.setShortName(name);
        return component;
    }

    public interface Callback {
        void onSuccess(Address address);

        void onFailure(Throwable throwable);
    }
}
