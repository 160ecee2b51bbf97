/*
 * Shows the bus routes stored under Bus_Schedule/Bus_Routes as a live list, and lets admins add,
 * edit, delete or clear them. onCreate builds a FirebaseUI adapter over the routes query, and
 * onStart and onStop start and stop its listening, so rows arrive only while the screen is
 * visible. Tapping a row opens BusStopsActivity with that route's routeId. An admin's long press
 * opens a menu whose delete path goes through openDeleteDialog, which removes the route and then
 * the stops whose routeId matches its key. A separate listener on the root node, removed in
 * onDestroy, arms the add button once the database answers with data.
 */
package com.selmelor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.selmelor.Model.BusRoute;

import org.jetbrains.annotations.NotNull;

public class BusRoutesActivity extends AboutActivity {
	private DatabaseReference mDatabase;

	private RecyclerView mPeopleRV;
	/**
	 * Holds the live route rows. It is created in onCreate, which the lifecycle runs before
	 * onStart, so the startListening call there always finds it.
	 */
	private FirebaseRecyclerAdapter<BusRoute, BusRoutesActivity.NotificationViewHolder> mPeopleRVAdapter;
	private FloatingActionButton fab;
	private ProgressBar progressBar;
	/**
	 * Set true by the root listener on its first non-empty snapshot and never reset; the add
	 * button checks it before opening AddBusRouteActivity.
	 */
	private boolean isIndexReady = false;
	/**
	 * Both are kept so onDestroy can detach exactly the listener that onCreate added.
	 */
	private DatabaseReference rootRef;
	private ValueEventListener rootListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bus_schedule);

		fab = findViewById(R.id.fab);
		// The add button is shown only for admins; for others it keeps whatever visibility the
		// layout gives it.
		if (AnalyticsApplication.isAdminAccess) {
			fab.show();
		}
		// This listener stays registered until onDestroy. Each change under the root attaches the
		// click listener again, and each new listener replaces the previous one.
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
								startActivity(new Intent(BusRoutesActivity.this, AddBusRouteActivity.class)
										.putExtra("class", ""));
							} else {
								Toast.makeText(BusRoutesActivity.this,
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

		// The network check only warns; the screen is built either way. The toast shows when
		// neither network type is connected; one the device lacks counts as not connected.
		ConnectivityManager cm = (ConnectivityManager)
				getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean wifiConnected = wifiNetwork != null && wifiNetwork.isConnected();
		boolean mobileConnected = mNetwork != null && mNetwork.isConnected();
		if (wifiConnected | mobileConnected) {
			//Connected
		} else {
			Toast.makeText(this.getApplicationContext(), "No Internet Connection", Toast.LENGTH_LONG).show();
		}

		setTitle("Bus Schedule");
		// keepSynced asks the client to keep this node fetched and cached locally even while no
		// listener is attached to it.
		mDatabase = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
				.child("Session_Data");
		mDatabase.keepSynced(true);
		mPeopleRV = findViewById(R.id.myRecycleView);
		progressBar = findViewById(R.id.npro);
		// Declared final because the long-press menu hands it to openDeleteDialog, where the route
		// is removed by its child key under this node.
		final DatabaseReference personsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
				.child("Bus_Schedule").child("Bus_Routes");
		// Rows come in the key order of the route nodes.
		Query personsQuery = personsRef.orderByKey();
		mPeopleRV.hasFixedSize();
		mPeopleRV.setNestedScrollingEnabled(false);

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
		mPeopleRV.setLayoutManager(linearLayoutManager);

		// The adapter maps each child of the query to a BusRoute and keeps the rows in step with
		// the database while it is listening.
		FirebaseRecyclerOptions<BusRoute> options =
				new FirebaseRecyclerOptions.Builder<BusRoute>()
						.setQuery(personsQuery, BusRoute.class)
						.build();

		mPeopleRVAdapter = new FirebaseRecyclerAdapter<BusRoute, BusRoutesActivity.NotificationViewHolder>(options) {


			@Override
			protected void onBindViewHolder(@NonNull final BusRoutesActivity.NotificationViewHolder holder, final int position, @NonNull final BusRoute model) {
				// Positions are zero-based, so the first row shows 1 and the fifth shows 5; the
				// number follows the row's place in key order, not any stored field.
				holder.txtIndex.setText(String.valueOf((position + 1)));
				holder.txtRouteName.setText(model.getRouteName());
				// Rows are recycled, so the description must be made visible again here as well as
				// hidden; an empty description is set to GONE so it takes no space.
				if (!model.getRouteDesc().isEmpty()) {
					holder.txtRouteDesc.setVisibility(View.VISIBLE);
					holder.txtRouteDesc.setText(model.getRouteDesc());
				} else {
					holder.txtRouteDesc.setVisibility(View.GONE);
				}

				holder.txtBusInfo.setText(model.getBusInfo());

				// Listeners are attached again on each bind so they capture the model this holder
				// currently shows.
				holder.mView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(BusRoutesActivity.this, BusStopsActivity.class)
								.putExtra("routeId", model.getRouteId()));
					}
				});

				// Returning true consumes the long press, so the short-click listener does not
				// also fire; for non-admins the press is still consumed but nothing opens.
				holder.mView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						if (AnalyticsApplication.isAdminAccess) {
							PopupMenu popupMenu = new PopupMenu(BusRoutesActivity.this, holder.mView);
							popupMenu.inflate(R.menu.busschedule_options_menu);

							popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
								@Override
								public boolean onMenuItemClick(MenuItem menuItem) {
									// A row removed while its menu was open has no position any more: nothing is done.
									if (holder.getAdapterPosition() == RecyclerView.NO_POSITION) return true;
									switch (menuItem.getItemId()) {
										case R.id.action_delete:
											// The position is read when the menu item is chosen
											// and passed on; the dialog looks up the key from it
											// only when Delete is pressed.
											openDeleteDialog(holder.getAdapterPosition(), mPeopleRVAdapter, personsRef);
											return true;
										case R.id.action_edit:
											Intent intent = new Intent(BusRoutesActivity.this, AddBusRouteActivity.class);
											// Sends the row's database key, so AddBusRouteActivity
											// can write to that key, along with the current field
											// values. Concatenating an empty string turns a null
											// key into the text "null" rather than a null extra.
											intent.putExtra("key", mPeopleRVAdapter.getRef(holder.getAdapterPosition()).getKey() + "");
											intent.putExtra("busInfo", model.getBusInfo());
											intent.putExtra("routeName", model.getRouteName());
											intent.putExtra("routeDesc", model.getRouteDesc());
											intent.putExtra("class", "");
											startActivity(intent);
											return true;
										default:
											// Unknown items return false, so the menu system may
											// handle them elsewhere.
											return false;
									}
								}
							});
							popupMenu.show();
						}
						return true;

					}
				});
			}

			@NonNull
			@Override
			public BusRoutesActivity.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
				// Inflating against the parent with attachToRoot false applies the parent's layout
				// parameters and leaves attaching to RecyclerView.
				View view = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.layout_bus_route_item, viewGroup, false);
				return new BusRoutesActivity.NotificationViewHolder(view);
			}

			@Override
			public void onDataChanged() {
				// Runs after the adapter applies each batch of snapshot changes, including a first
				// load with no routes. The spinner is therefore hidden either way, and the
				// empty-data text shows when the count is zero.
				super.onDataChanged();
				progressBar.setVisibility(View.GONE);
				TextView txtNoData = findViewById(R.id.txtNoData);
				if (getItemCount() < 1) {
					txtNoData.setVisibility(View.VISIBLE);
				} else {
					txtNoData.setVisibility(View.GONE);
				}
			}
		};
		mPeopleRV.setAdapter(mPeopleRVAdapter);
		mPeopleRV.invalidate();
		mPeopleRVAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks up the row's four text views once, when the row is inflated, so binding only sets text
	 * and visibility.
	 */
	public static class NotificationViewHolder extends RecyclerView.ViewHolder {
		View mView;
		TextView txtRouteName, txtBusInfo, txtRouteDesc, txtIndex;

		public NotificationViewHolder(View itemView) {
			super(itemView);
			mView = itemView;
			txtBusInfo = itemView.findViewById(R.id.txtBusInfo);
			txtRouteName = itemView.findViewById(R.id.txtRouteName);
			txtRouteDesc = itemView.findViewById(R.id.txtRouteDesc);
			txtIndex = itemView.findViewById(R.id.txtIndex);
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		// Listening starts here and stops in onStop, so rows are fetched and updated only while
		// the activity is visible.
		mPeopleRVAdapter.startListening();
	}

	@Override
	public void onStop() {
		super.onStop();
		mPeopleRVAdapter.stopListening();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the root listener from onCreate; otherwise it would keep firing and keep a
		// reference to this activity after it is gone.
		rootRef.removeEventListener(rootListener);
	}

	/**
	 * Asks for confirmation, then deletes in two steps. The route node is removed first; only if
	 * that succeeds does a one-time query find the stops whose routeId equals the route key, and
	 * each of those is removed by key.
	 */
	public void openDeleteDialog(final int position, final FirebaseRecyclerAdapter recyclerAdapter,
								 final DatabaseReference personsRef) {
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Confirm Delete")
				.setCancelable(true)
				.setMessage("Are you sure you want to Delete ?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// proceed with deletion

							final String itemkey = mPeopleRVAdapter.getRef(position).getKey();
							personsRef.child(itemkey).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
								@Override
								public void onComplete(@NonNull Task<Void> task) {
									if (task.isSuccessful()) {
										//delete all bus stops under this route
										final DatabaseReference busStopsRef = FirebaseDatabase.getInstance().getReference("KPS_School_APP")
												.child("Bus_Schedule").child("Bus_Stops");
										// Stops are matched by the route's database key: for a
										// route stored under key r1, every stop whose routeId
										// field is r1 is removed.
										Query query = busStopsRef.orderByChild("routeId").equalTo(itemkey);
										query.addListenerForSingleValueEvent(new ValueEventListener() {
											@Override
											public void onDataChange(@NonNull DataSnapshot snapshot) {
												if (snapshot.exists()) {
													for (DataSnapshot cSnapshot : snapshot.getChildren()) {
														if (cSnapshot.getKey() != null) {
															// Each stop is removed by its own call without
															// waiting on the others. The Deleted toast appears
															// after all the calls are issued, and only when at
															// least one stop matched.
															busStopsRef.child(cSnapshot.getKey()).removeValue();
														}
													}
													Toast.makeText(BusRoutesActivity.this, "Deleted", Toast.LENGTH_SHORT).show();
												}
											}

											@Override
											public void onCancelled(@NonNull DatabaseError error) {
											}
										});

									} else {
										// Shown when removing the route itself fails; no stops are
										// touched in that case.
										Toast.makeText(BusRoutesActivity.this,
												"Unable to delete at this time.. try again later", Toast.LENGTH_SHORT).show();
									}
								}
							});
							recyclerAdapter.notifyDataSetChanged();
							recyclerAdapter.notifyItemChanged(position);
							recyclerAdapter.notifyItemRangeChanged(position, recyclerAdapter.getItemCount());
							recyclerAdapter.notifyItemRemoved(position);
						} catch (Exception e) {
							// Any exception while looking up the key or starting the removal is
							// printed, and the whole list is redrawn.
							e.printStackTrace();
							recyclerAdapter.notifyDataSetChanged();
						}
					}
				})
				.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create();
		dialog.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (AnalyticsApplication.isAdminAccess) {
			getMenuInflater().inflate(R.menu.menu_notice_board, menu);
		}
		// Returning true displays the menu; for non-admins it has no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear_all) {
			if (AnalyticsApplication.isAdminAccess) {
				// Not cancelable, so only Confirm or Cancel closes the dialog.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle("Confirm Clear All")
						.setCancelable(false)
						.setMessage("Are you sure you want to delete all without backup?")
						.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try {
									// Removes the entire Bus_Schedule node, so all routes and all
									// stops go in one write.
									FirebaseDatabase.getInstance().getReference("KPS_School_APP")
											.child("Bus_Schedule").removeValue()
											.addOnSuccessListener(new OnSuccessListener<Void>() {
												@Override
												public void onSuccess(Void aVoid) {
													Toast.makeText(BusRoutesActivity.this, "Deleted All", Toast.LENGTH_SHORT).show();
												}
											}).addOnFailureListener(new OnFailureListener() {
										@Override
										public void onFailure(@NonNull Exception e) {
											Toast.makeText(BusRoutesActivity.this,
													"Unable to delete.. Try Again later", Toast.LENGTH_SHORT).show();
										}
									});
								} catch (Exception e) {
									e.printStackTrace();
									Toast.makeText(BusRoutesActivity.this,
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
			// The item is reported as handled even for non-admins, who get no dialog.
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
