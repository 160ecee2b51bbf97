/*
 * Shows the stops of one route, chosen by the routeId extra and sorted by morning time, and lets
 * admins add stops or clear the whole schedule. onCreate reads the extra, sets up the list and the
 * root listener that arms the add button, then calls loadData. loadData's listener rebuilds the
 * list on each change to the matching stops. The layout manager and its saved scroll state are
 * static fields shared by every instance: onPause saves the state, and onResume and each rebuild
 * restore it, so the scroll position survives live refreshes. onDestroy detaches both listeners
 * that onCreate adds.
 */
package com.selmelor;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Adapters.BusStopListAdapter;
import com.selmelor.Model.BusStop;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class BusStopsActivity extends AboutActivity {
	private DatabaseReference mDatabase;
	private DatabaseReference busStopsRef;

	private String routeId;
	private RecyclerView mPeopleRV;
	private FloatingActionButton fab;
	private ProgressBar progressBar;

	/**
	 * These are static, so one layout manager and one saved state exist for all instances; each
	 * onCreate replaces the manager with its own screen's.
	 */
	public static LinearLayoutManager linearLayoutManager;
	public static Parcelable state;

	/**
	 * Captures the current scroll position; onPause calls it.
	 */
	public static void saveState() {
		state = linearLayoutManager.onSaveInstanceState();
	}

	/**
	 * Reapplies the last captured position. onResume and each list rebuild call it, so a live
	 * update does not send the list back to the top.
	 */
	public static void restoreState() {
		linearLayoutManager.onRestoreInstanceState(state);
	}

	/**
	 * Replaced by a fresh list on each data change that has children, and cleared when no stops
	 * match.
	 */
	ArrayList<BusStop> busStopsArrayList = new ArrayList<>();
	BusStopListAdapter adapter;
	/**
	 * Set true by the root listener on its first non-empty snapshot; the add button checks it
	 * before opening AddBusStopActivity.
	 */
	private boolean isIndexReady = false;
	private DatabaseReference rootRef;
	private ValueEventListener rootListener;
	private Query stopsQuery;
	private ValueEventListener stopsListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_stops);

		Intent intent = getIntent();
		// Names the route whose stops are shown; the add button forwards the same value to
		// AddBusStopActivity.
		routeId = intent.getStringExtra("routeId");

		fab = findViewById(R.id.fab);
		if (AnalyticsApplication.isAdminAccess) {
			fab.show();
		}
		rootRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP");
		rootListener = rootRef.addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(@NotNull DataSnapshot snapshot) {
				if (snapshot.exists()) {
					isIndexReady = true;
					fab.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (isIndexReady) {
								startActivity(new Intent(BusStopsActivity.this, AddBusStopActivity.class)
										.putExtra("routeId", routeId));
							} else {
								Toast.makeText(BusStopsActivity.this,
										"Index is not ready.. Just a second", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}

			@Override
			public void onCancelled(@NotNull DatabaseError error) {

			}
		});

		setTitle("Bus Stops");
		mPeopleRV = findViewById(R.id.myRecycleView);
		progressBar = findViewById(R.id.npro);
		busStopsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
				.child("Bus_Schedule").child("Bus_Stops");
		mPeopleRV.hasFixedSize();
		mPeopleRV.setNestedScrollingEnabled(false);

		linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		mPeopleRV.setLayoutManager(linearLayoutManager);


		loadData();

	}

	/**
	 * The listener stays registered until onDestroy. Every change to the matching stops rebuilds
	 * the list and attaches a new adapter.
	 */
	public void loadData() {
		// Asks the database only for stops whose routeId field equals this activity's routeId.
		stopsQuery = busStopsRef.orderByChild("routeId").equalTo(routeId);
		stopsListener = stopsQuery
				.addValueEventListener(new ValueEventListener() {
					@Override
					public void onDataChange(@NotNull DataSnapshot snapshot) {
						try {
							if (snapshot.exists()) {
								ArrayList<BusStop> list = new ArrayList<>();
								for (DataSnapshot dataSnapshot : snapshot.getChildren()) {
									// Each child is mapped to a BusStop by field name.
									BusStop busStop = dataSnapshot.getValue(BusStop.class);
									list.add(busStop);
									busStopsArrayList = list;
								}
								if (busStopsArrayList != null) {
									//arrange list items by morning time
									final SimpleDateFormat time = new SimpleDateFormat("h:mm a", Locale.ENGLISH);
									Collections.sort(busStopsArrayList, new Comparator<BusStop>() {
										@Override
										public int compare(BusStop stop1, BusStop stop2) {
											try {
												// Parsing makes the times comparable: 7:05 AM sorts
												// before 10:30 AM, whereas comparing the raw strings
												// would put 10:30 AM first because the character 1
												// sorts before 7.
												return time.parse(stop1.getMorningTime()).compareTo(time.parse(stop2.getMorningTime()));
											} catch (ParseException e) {
												// If either time fails to parse, that pair falls
												// back to plain string order.
												return stop1.getMorningTime().compareTo(stop2.getMorningTime());
											}
										}
									});
									// A new adapter is set on every update; restoring the saved
									// state right after it keeps the scroll position.
									adapter = new BusStopListAdapter(busStopsArrayList, BusStopsActivity.this);
									mPeopleRV.setAdapter(adapter);
									restoreState();
									adapter.notifyDataSetChanged();
								} else {
									Toast.makeText(BusStopsActivity.this,
											"No Stop Found", Toast.LENGTH_SHORT).show();
								}
							} else {
								// No stops match, for example after Clear All. The list is emptied
								// and an empty adapter replaces the old one, so removed rows
								// disappear.
								try {
									busStopsArrayList.clear();
									adapter = new BusStopListAdapter(busStopsArrayList, BusStopsActivity.this);
									mPeopleRV.setAdapter(adapter);
									adapter.notifyDataSetChanged();
								} catch (Exception e) {
									e.printStackTrace();
								}
								Toast.makeText(BusStopsActivity.this,
										"No Stop Found", Toast.LENGTH_SHORT).show();
							}
							// Runs after both branches, so the spinner hides after the first
							// answer and the empty-data text follows the list size.
							ProgressBar progressBar = findViewById(R.id.npro);
							progressBar.setVisibility(View.GONE);
							TextView txtNoData = findViewById(R.id.txtNoData);
							if (busStopsArrayList.size() < 1) {
								txtNoData.setVisibility(View.VISIBLE);
							} else {
								txtNoData.setVisibility(View.GONE);
							}
						} catch (Exception e) {
							// Any exception while mapping, sorting or binding is caught here,
							// printed and shown in a toast.
							e.printStackTrace();
							Toast.makeText(BusStopsActivity.this,
									"Error: Try again " + e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onCancelled(@NotNull DatabaseError error) {
						// A cancelled query shows its error message and leaves the list as it was.
						Toast.makeText(BusStopsActivity.this,
								"" + error.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		saveState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		restoreState();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		rootRef.removeEventListener(rootListener);
		// loadData sets both during onCreate, so both are present here.
		stopsQuery.removeEventListener(stopsListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AnalyticsApplication.isAdminAccess) {
			getMenuInflater().inflate(R.menu.menu_notice_board, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear_all) {
			if (AnalyticsApplication.isAdminAccess) {
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle("Confirm Clear All")
						.setCancelable(false)
						.setMessage("Are you sure you want to delete all without backup?")
						.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Clears the whole Bus_Schedule node, routes included; the
									// stops listener then fires with no matching stops and the
									// list empties.
									FirebaseDatabase.getInstance().getReference("KPS_School_APP")
											.child("Bus_Schedule").removeValue()
											.addOnSuccessListener(new OnSuccessListener<Void>() {
												@Override
												public void onSuccess(Void aVoid) {
													Toast.makeText(BusStopsActivity.this, "Deleted All", Toast.LENGTH_SHORT).show();
												}
											}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(@NonNull Exception e) {
											Toast.makeText(BusStopsActivity.this,
													"Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(BusStopsActivity.this,
											"Error.. Try Again later\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						})
						.create();
				dialog.show();
			}
			// Reported as handled even for non-admins, who get no dialog.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Finishes once any running activity transition has reversed, in place of the default back
		// handling.
		ActivityCompat.finishAfterTransition(this);
	}

}
