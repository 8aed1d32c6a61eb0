/*
 * Shows one place on an embedded Google map: a marker with its distance, a driving route from the
 * current location, and a camera that fits both ends. onCreate keeps the saved state for the
 * MapView. onCreateView reads the place and unit flag from the host activity's intent, initialises
 * Maps and sets up the map once getMap returns one. setUpMap starts FetchRouteTask, which
 * downloads Directions JSON off the UI thread and, back on it, decodes the first route's polyline
 * with decodePoly and draws it. The lifecycle overrides forward to the MapView, and onDestroy
 * cancels a route request still running.
 */
package com.meldatix.Fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.meldatix.Pojo.BeanPlace;
import com.meldatix.R;
import com.meldatix.Utils.Constants;
import com.meldatix.Utils.JSONParser;
import com.meldatix.Utils.LocationHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlotterFragment extends Fragment{
	
	private MapView mMapView;
	private GoogleMap mMap;
	/**
	 * Saved state captured in onCreate, which runs before onCreateView, and handed to the MapView
	 * there.
	 */
	private Bundle mBundle;
	BeanPlace beanPlace;
	Uri uri;
	String name = "";
	/**
	 * True shows distances in kilometres, false in miles.
	 */
	boolean distancemode= false;
	/**
	 * Kept so onDestroy can cancel the request and close its dialog.
	 */
	private FetchRouteTask mFetchRouteTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inflate and return the layout
		View v = inflater.inflate(R.layout.frag1, container,
				false);

		// The fragment takes no arguments of its own; the host activity's intent must carry a
		// "place" parcel and a non-null extras bundle, or these lines throw a
		// NullPointerException.
		beanPlace= (BeanPlace) getActivity().getIntent().getParcelableExtra("place");
		distancemode= getActivity().getIntent().getExtras().getBoolean("distancemode");
		name= beanPlace.getPlaceName();
		
		try {
			MapsInitializer.initialize(getActivity());
		} catch (GooglePlayServicesNotAvailableException e1) {
		}
		mMapView = (MapView)v.findViewById(R.id.map);
		// The MapView must get onCreate before getMap and the other forwarded callbacks.
		mMapView.onCreate(mBundle);
		setUpMapIfNeeded(v);

		return v;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBundle = savedInstanceState;
	}

	private void setUpMapIfNeeded(View inflatedView) {

		// When getMap returns null, no marker, route or camera move is set up, and a later call
		// tries again.
		if (mMap == null) {
			mMap = ((com.google.android.gms.maps.MapView) inflatedView.findViewById(R.id.map)).getMap();

			if (mMap != null) {
				setUpMap();
			}
		}
	}
     // Marks the place, requests the route and fits both ends into the view
	private void setUpMap() {
		// String.format uses the default locale, so the separator may be a comma; a distance of
		// 3.14159 gives "3.14", then " Km" or " Miles" is added.
		String disttosend = String.format("%.2f", beanPlace.getDist());
		// The unit comes from the host intent's "distancemode".
		if (distancemode == true) {
			disttosend = disttosend + " Km";
		} else if (distancemode == false) {
			disttosend = disttosend + " Miles";
		}
		
	    mMap.addMarker(new MarkerOptions().position(new LatLng(beanPlace.getLatitude(), beanPlace.getLongitude())).title(name)
	    		      .icon(BitmapDescriptorFactory.fromResource(R.drawable.mapicon1))
	    		      		.snippet("Distance: "+disttosend));
	
	    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
	    
	    // The location dot needs a granted location permission; the built-in my-location button
	    // and zoom controls are hidden.
	    mMap.setMyLocationEnabled(true);
	    mMap.setTrafficEnabled(true);
	    mMap.getUiSettings().setZoomControlsEnabled(false);
	    mMap.getUiSettings().setMyLocationButtonEnabled(false);
	    
	    
	    // The route starts from LocationHelper's current location as read at this moment; the task
	    // runs on its own thread while the camera setup below continues.
	    String url=makeUrl(new LatLng(LocationHelper.getCurrentLocation().getLatitude(),LocationHelper.getCurrentLocation().getLongitude()),
				new LatLng(beanPlace.getLatitude(),beanPlace.getLongitude()));
				mFetchRouteTask = (FetchRouteTask) new FetchRouteTask().execute(new String[]{url});
 

	     // The bounds always hold exactly these two points, so build never sees an empty builder.
	     LatLngBounds.Builder b = new LatLngBounds.Builder();
	     b.include(new LatLng(LocationHelper.getCurrentLocation().getLatitude(), LocationHelper.getCurrentLocation().getLongitude()));
	     b.include(new LatLng(beanPlace.getLatitude(), beanPlace.getLongitude()));
	     final LatLngBounds bounds = b.build();
		 // newLatLngBounds with padding needs the map view's size, so while the view tree is live
		 // the move waits for the next global layout, and the listener removes itself so it runs
		 // once. Padding is 30 pixels on each side.
		 if(mMapView.getViewTreeObserver().isAlive()) {
			 mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				 @SuppressLint("NewApi")
				 // We check which build version we are using.
				 @Override
				 public void onGlobalLayout() {
					 // Before Jelly Bean the removal method has the older name
					 // removeGlobalOnLayoutListener; the newer name exists only from API 16.
					 if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						 mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					 } else {
						 mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					 }
					 mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));			
				 }
			 });
	}
	 else
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));

	}
	// Creating URL for Route
	private String makeUrl(LatLng src, LatLng dest) {
		// Origin and destination are written as "lat,lng" with Double.toString, e.g. (12.5, 77.25)
		// gives "origin=12.5,77.25"; no key is added to this request.
		String urlString = Constants.GOOGLE_API_URL + "directions/json?" +
				"origin=" + Double.toString(src.latitude) +"," + Double.toString(src.longitude)+
				"&destination=" + Double.toString(dest.latitude) + "," + Double.toString(dest.longitude)+
				"&sensor=false";  
		return urlString;
	}
	
	// Fetches the route with the JSONParser and draws it on the map
	public class FetchRouteTask extends AsyncTask<String, Void, JSONObject> {
		ProgressDialog pdg;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the UI thread before the download starts; onPostExecute or onDestroy
			// dismisses it.
			pdg = ProgressDialog.show(getActivity(), "", "Loading");
		}

		@Override
		protected JSONObject doInBackground(String... urls) {
			JSONParser json = new JSONParser();
			// Runs off the UI thread, so it touches no views; the JSONObject, possibly null, goes
			// to onPostExecute.
			JSONObject routes = json.getJsonFromUrl(urls[0]);
			return routes;
		}
		// After executing the code in the thread
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			pdg.dismiss();
			// result is null when the request failed; no route is drawn then.
			if (result == null) {
				return;
			}
			try {
				// Take the encoded polyline of the first route
				String encodedString = result.getJSONArray("routes").getJSONObject(0).getJSONObject("overview_polyline").getString("points");
				List<LatLng> pointToDraw = decodePoly(encodedString);
				PolylineOptions route = new PolylineOptions();
				// The line runs from the current location, read again now, through the decoded
				// points to the place itself, so its ends meet the user and the marker.
				route.add(new LatLng(LocationHelper.getCurrentLocation().getLatitude(), LocationHelper.getCurrentLocation().getLongitude()));
				for(int i = 0; i < pointToDraw.size(); i++){
					route.add(pointToDraw.get(i));
				}
				route.add(new LatLng(beanPlace.getLatitude(), beanPlace.getLongitude()));
				mMap.addPolyline(route.width(3).color(Color.GRAY));
				// The camera is refitted to the same two ends, with the same wait for layout as in
				// setUpMap.
				LatLngBounds.Builder b = new LatLngBounds.Builder();
				b.include(new LatLng(LocationHelper.getCurrentLocation().getLatitude(), LocationHelper.getCurrentLocation().getLongitude()));
				b.include(new LatLng(beanPlace.getLatitude(), beanPlace.getLongitude()));
				final LatLngBounds bounds = b.build();
				if(mMapView.getViewTreeObserver().isAlive()) {
					mMapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						// We check which build version we are using.
						@Override
						public void onGlobalLayout() {
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
							} else {
								mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
							mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));			
						}
					});
				}
				else
					mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 30));
				
		
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}		
	}
	// The following method decodes the encoded route polyline
	private List<LatLng> decodePoly(String encoded) {
		// Uses the encoded polyline format: a character minus 63 gives six bits, the low five are
		// data, least significant first, and 0x20 means another character follows. An odd result r
		// becomes ~(r>>1), a negative delta; an even one becomes r>>1. Deltas add onto lat and lng
		// in units of 1e-5 degrees. For "A@": 'A' is 2, even, so lat +1; '@' is 1, odd, so lng ~0
		// = -1; one point (0.00001, -0.00001).
		List<LatLng> poly = new ArrayList<LatLng>();
		int index = 0, len = encoded.length();
		int lat = 0, lng = 0; 
		// An empty string gives an empty list; the input must hold whole latitude and longitude
		// pairs, since a string ending inside a value makes charAt run past the end and throw.
		while (index < len) {    
			int b, shift = 0, result = 0;    
			do {        
				b = encoded.charAt(index++) - 63;        
				result |= (b & 0x1f) << shift;       
				shift += 5;    
			} while (b >= 0x20);    
			int dlat = ((result & 1)!=0 ? ~(result >> 1) : (result >> 1));    
			lat += dlat;    
			shift = 0;    
			result = 0;    
			do {        
				b = encoded.charAt(index++) - 63;       
				result |= (b & 0x1f) << shift;       
				shift += 5;   
			} while (b >= 0x20);    
			int dlng = ((result & 1)!=0 ? ~(result >> 1) : (result >> 1));   
			lng += dlng;   
			LatLng p = new LatLng((((double) lat / 1E5)),(((double) lng / 1E5)));    
			poly.add(p);    
		}
		
		return poly;
	}
	// Lifecycle callbacks forwarded to the MapView
	@Override
	public void onResume() {
		super.onResume();
		mMapView.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		mMapView.onPause();
	
	}

	@Override
	public void onDestroy() {
		// A route still loading is dropped, and its dialog dismissed while its window is there.
		if (mFetchRouteTask != null) {
			// cancel(true) interrupts the download thread, and a cancelled task does not run
			// onPostExecute.
			mFetchRouteTask.cancel(true);
			mFetchRouteTask.pdg.dismiss();
		}
		// The MapView is destroyed before super.onDestroy, the reverse of the order in which it
		// was created.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
